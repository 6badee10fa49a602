package com.dorlero.farfaria.views.modal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlero.farfaria.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a ModalDialog: a title, a message, paragraphs of text and a column of buttons. The
 * dialog shows the page's image above it.
 */
public class ModalContentView extends LinearLayout implements View.OnClickListener {

  /**
   * Collects a page's image, texts and buttons; build() creates the page.
   */
  public static class ModalContentBuilder {
    private int imageResId = 0;
    private CharSequence title;
    private String message;
    private final List<String> texts = new ArrayList<>();
    private final List<ModalStep> steps = new ArrayList<>();

    public ModalContentBuilder setImage(int imageResId) {
      this.imageResId = imageResId;
      return this;
    }

    public ModalContentBuilder setTitle(CharSequence title) {
      this.title = title;
      return this;
    }

    public ModalContentBuilder setMessage(String message) {
      this.message = message;
      return this;
    }

    public ModalContentBuilder addText(String text) {
      texts.add(text);
      return this;
    }

    public ModalContentBuilder addButton(CharSequence label, ModalStep.ButtonStyle style, ModalStep.ButtonAction action) {
      return addStep(new ModalStep(label, style, action, null));
    }

    public ModalContentBuilder addButton(CharSequence label, ModalStep.ButtonStyle style, ModalStep.ButtonAction action, Runnable task) {
      return addStep(new ModalStep(label, style, action, task));
    }

    public ModalContentBuilder addButton(CharSequence label, ModalStep.ButtonStyle style, int iconResId, ModalStep.ButtonAction action, Runnable task) {
      return addStep(new ModalStep(label, style, iconResId, action, task));
    }

    public ModalContentBuilder addStep(ModalStep step) {
      steps.add(step);
      return this;
    }

    public ModalContentView build(Context context) {
      return new ModalContentView(context, this);
    }
  }

  private final int imageResId;
  private final TextView messageView;
  private final LinearLayout buttonColumn;
  private ModalActionListener buttonListener;

  protected ModalContentView(Context context, ModalContentBuilder builder) {
    super(context);
    setOrientation(VERTICAL);
    int padding = dp(8);
    setPadding(padding, padding, padding, padding);

    imageResId = builder.imageResId;

    if (builder.title != null) {
      TextView titleView = addTextView(builder.title, 22);
      titleView.setTypeface(Typeface.DEFAULT_BOLD);
    }
    // The message view is always there, so setMessage works on a page built without one.
    messageView = addTextView(builder.message, 16);
    messageView.setVisibility(builder.message != null ? VISIBLE : GONE);
    for (String text : builder.texts) {
      addTextView(text, 16);
    }

    buttonColumn = new LinearLayout(context);
    buttonColumn.setOrientation(VERTICAL);
    addView(buttonColumn, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    for (ModalStep step : builder.steps) {
      addStepButton(step);
    }
  }

  private int dp(int value) {
    return (int) (value * getResources().getDisplayMetrics().density);
  }

  private TextView addTextView(CharSequence text, int textSizeSp) {
    TextView view = new TextView(getContext());
    view.setText(text);
    view.setTextSize(textSizeSp);
    view.setTextColor(getResources().getColor(R.color.modal_text));
    view.setGravity(Gravity.CENTER_HORIZONTAL);
    view.setPadding(0, dp(4), 0, dp(4));
    addView(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    return view;
  }

  /**
   * Adds a text field above the buttons; used by the pages that ask for an answer.
   */
  protected EditText addField(String hint, int inputType) {
    EditText field = new EditText(getContext());
    field.setHint(hint);
    field.setInputType(inputType);
    field.setSingleLine(true);
    addView(field, indexOfChild(buttonColumn), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    return field;
  }

  protected void addStepButton(ModalStep step) {
    step.content = this;

    Button button = new Button(getContext());
    button.setText(step.label);
    button.setTag(step);
    button.setOnClickListener(this);
    if (step.style.colorResId != 0) {
      button.setBackgroundColor(getResources().getColor(step.style.colorResId));
      button.setTextColor(getResources().getColor(R.color.modal_button_text));
    } else {
      button.setBackgroundColor(Color.TRANSPARENT);
      button.setTextColor(getResources().getColor(R.color.modal_button_link_text));
    }
    button.setCompoundDrawablesWithIntrinsicBounds(step.iconResId, 0, 0, 0);

    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(8);
    buttonColumn.addView(button, params);
  }

  @Override
  public void onClick(View view) {
    ModalStep step = (ModalStep) view.getTag();
    // The step's task runs first, then the dialog applies the button's action. A task may move
    // the dialog itself (the parental check does), so its page is not shown again afterwards.
    step.consume();
    buttonListener.onModalButton(step.getAction());
  }

  public void setButtonListener(ModalActionListener buttonListener) {
    this.buttonListener = buttonListener;
  }

  public int getImageResId() {
    return imageResId;
  }

  public void setMessage(String message) {
    messageView.setText(message);
    messageView.setVisibility(VISIBLE);
  }

  /**
   * Called when the dialog shows this page. Pages with their own state override it.
   */
  public void attach(ModalDialog dialog) {
  }

  /**
   * Called when the dialog stops showing this page, also on cancel and dismiss.
   */
  public void detach(ModalDialog dialog) {
  }
}
