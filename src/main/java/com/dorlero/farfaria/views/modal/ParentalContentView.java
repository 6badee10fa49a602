package com.dorlero.farfaria.views.modal;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import java.util.Calendar;

/**
 * The parental check: a grown-up enters their year of birth, and the age it gives decides
 * whether the feature behind the gate may open.
 */
public class ParentalContentView extends ModalContentView {
  public enum ParentalStatus {
    ALLOWED, TOO_OLD, TOO_YOUNG
  }

  public static ParentalContentView create(Activity activity) {
    return new ParentalContentView(activity, new ModalContentBuilder()
        .setTitle("Parents Only")
        .setMessage("Please enter your year of birth to continue."));
  }

  private final EditText yearField;
  private ParentalListener listener;

  private ParentalContentView(Context context, ModalContentBuilder builder) {
    super(context, builder);
    yearField = addField("Year of birth", InputType.TYPE_CLASS_NUMBER);
    addStepButton(new ModalStep("Continue", ModalStep.ButtonStyle.NORMAL, ModalStep.ButtonAction.NONE,
        new Runnable() {
      @Override
      public void run() {
        int year;
        try {
          year = Integer.parseInt(yearField.getText().toString().trim());
        } catch (NumberFormatException e) {
          // No year entered yet: the page stays as it is.
          return;
        }
        if (listener != null) listener.onParentalStatus(ParentalContentView.this, checkAge(year));
      }
    }));
  }

  /**
   * Under 14 is too young and 110 or older too old.
   */
  private ParentalStatus checkAge(int year) {
    int age = Calendar.getInstance().get(Calendar.YEAR) - year;
    if (age < 14) return ParentalStatus.TOO_YOUNG;
    if (age >= 110) return ParentalStatus.TOO_OLD;
    return ParentalStatus.ALLOWED;
  }

  public void setListener(ParentalListener listener) {
    this.listener = listener;
  }
}
