/*
 * Bridges the date picker to a time picker; the dialog is built on the activity and uses the
 * device's 12- or 24-hour setting.
 */
package com.zenrorio.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * First step of the date-then-time flow. The picked date, the message and wantsSms are carried
 * into the time picker.
 */
public final class DateSetListener implements DatePickerDialog.OnDateSetListener {
    public final ContactListActivity activity;
    /**
     * Only its hour and minute are read, to preset the time picker; its date fields are ignored.
     */
    public final Calendar calendar;
    public final String message;
    public final boolean wantsSms;

    public DateSetListener(ContactListActivity activity, java.util.Calendar calendar, String message, boolean wantsSms) {
        this.activity = activity;
        this.calendar = calendar;
        this.message = message;
        this.wantsSms = wantsSms;
    }

    @Override
    public final void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        ContactListActivity activity = this.activity;
        // The picked year, month and day are copied into TimeSetListener. The month is zero-based,
        // as DatePicker reports it, which is what Calendar.set later expects.
        new TimePickerDialog(
                activity,
                new TimeSetListener(this.message, activity, year, month, dayOfMonth, this.wantsSms),
                calendar.get(java.util.Calendar.HOUR_OF_DAY),
                calendar.get(java.util.Calendar.MINUTE),
                DateFormat.is24HourFormat(activity)
        ).show();

    }
}
