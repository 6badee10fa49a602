package com.dorlero.farfaria.helpers;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * The date the home sections are shown for. No date is chosen until the picker sets one.
 */
public class DatePickerHelper {

    /**
     * The "published" filter is sent only when these two differ (see PublishableRequest).
     */
    public static boolean pickerEnabled = false;
    public static boolean dateFlag = false;

    public static Calendar selectedDate = null;

    /**
     * Opens a date picker at the chosen date (today if none); onPicked runs once a date is set.
     */
    public static void showDatePicker(Activity activity, final Runnable onPicked) {
        Calendar shown = selectedDate != null ? selectedDate : Calendar.getInstance();
        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar date = Calendar.getInstance();
                date.set(year, month, dayOfMonth);
                selectedDate = date;
                onPicked.run();
            }
        }, shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * @return the chosen date as "yyyy-MM-dd", or null when none has been chosen.
     */
    public static String getSelectedDateString() {
        return DateUtils.formatDate(selectedDate);
    }
}
