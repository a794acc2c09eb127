/*
 * Final step of the date-then-time flow. It builds the chosen moment from the stored date and the
 * picked time and optionally prepares SMS text. It then marks the activity busy and starts the
 * unavailable action for a copy of all contacts.
 */
package com.zenrorio.ui;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.List;

public final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
    public final String message;
    public final ContactListActivity activity;
    public final int year;
    public final int month;
    public final int day;
    public final boolean wantsSms;

    public TimeSetListener(String message, ContactListActivity activity, int year, int month, int day, boolean wantsSms) {
        this.message = message;
        this.activity = activity;
        this.year = year;
        this.month = month;
        this.day = day;
        this.wantsSms = wantsSms;
    }

    @Override
    public final void onTimeSet(TimePicker timePicker, int hour, int minute) {
        ContactListActivity activity = this.activity;
        Calendar calendar = Calendar.getInstance();
        // Seconds and milliseconds are zeroed, so the moment is exact to the minute rather than
        // carrying the current seconds from getInstance.
        calendar.set(this.year, this.month, this.day, hour, minute, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        String smsMessage = null;
        // A null or blank message leaves smsMessage null; otherwise the text first goes through
        // buildSmsMessage.
        if (this.message != null && !kotlin.text.StringsKt.isBlank(this.message)) {
            smsMessage = activity.buildSmsMessage(this.message);
        }
        SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // toList makes a separate list, so later changes to allContacts do not alter the contacts
        // passed to this run.
        List contactList = kotlin.collections.CollectionsKt.toList(activity.allContacts);
        // The busy flag is set and the action buttons are disabled before the launch begins;
        // nothing in this listener turns them back on.
        activity.toggleInProgress = true;
        activity.setActionButtonsEnabled(false);
        activity.launchUnavailableToAll(prefs, calendar, contactList, this.wantsSms, smsMessage);
    }
}
