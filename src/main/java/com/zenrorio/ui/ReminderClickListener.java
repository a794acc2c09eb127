/*
 * On confirming a dialog, asks ReminderScheduler to schedule the reset reminder for the stored
 * number of days. This happens only when reminder_reset_enabled is true in the settings
 * preferences, and it defaults to false. Mode 0 then also opens the unavailable contacts screen;
 * any other mode only schedules.
 */
package com.zenrorio.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import app.util.ReminderScheduler;

public final class ReminderClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    /**
     * Passed unchanged to ReminderScheduler.schedule; no range check is made here.
     */
    public final int days;

    public ReminderClickListener(MainActivity activity, int days, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.days = days;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                SharedPreferences prefs =
                        activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
                boolean enabled =
                        prefs.getBoolean("reminder_reset_enabled", false);
                if (enabled) {
                    ReminderScheduler.schedule(activity, this.days);
                }
                // The screen opens whether or not a reminder was scheduled.
                activity.startActivity(new Intent(activity, UnavailableContactsActivity.class));
                break;
            default:
                SharedPreferences settings =
                        activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
                boolean resetEnabled =
                        settings.getBoolean("reminder_reset_enabled", false);
                // With the flag missing or false, this mode does nothing at all.
                if (resetEnabled) {
                    ReminderScheduler.schedule(activity, this.days);
                }
                break;
        }
    }
}
