/*
 * Saves the chosen reminder reset interval in days and reschedules the reminder when the choice
 * really changes. The spinner position is clamped into dayOptions before lookup, and the value is
 * written to preferences on every callback. The first callback only seeds reminderDays. Later ones
 * reschedule through ReminderScheduler only when the reminder switch is on and the day count
 * differs from the stored one.
 */
package com.zenrorio.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import app.util.ReminderScheduler;


import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class ReminderIntervalSelectedListener implements AdapterView.OnItemSelectedListener {
    public final SettingsActivity settingsActivity;

    public final Context appContext;

    /**
     * True until the first onItemSelected call, which only records the value and schedules
     * nothing.
     */
    public boolean ignoreInitial = true;

    public ReminderIntervalSelectedListener(SettingsActivity settingsActivity, Context context) {
        this.settingsActivity = settingsActivity;
        this.appContext = context;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        // Example: with four options, position 7 maps to index 3 and position -1 to index 0.
        int index = RangesKt.coerceIn(position, 0, CollectionsKt.getLastIndex(settingsActivity.dayOptions));
        int days = settingsActivity.dayOptions.get(index);
        SharedPreferences settingsPrefs = appContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
        settingsPrefs.edit().putInt("reminder_reset_days", days).apply();
        if (this.ignoreInitial) {
            this.ignoreInitial = false;
            settingsActivity.reminderDays = days;
            return;
        }
        CompoundButton reminderSwitch = settingsActivity.reminderResetSwitch;
        if (reminderSwitch == null) {
            Intrinsics.throwUninitializedPropertyAccessException("switchReminderReset");
            throw null;
        }
        // When the switch is off, reminderDays is not updated, so later selections are still
        // compared against the older value.
        if (!reminderSwitch.isChecked() || days == settingsActivity.reminderDays) {
            return;
        }
        settingsActivity.reminderDays = days;
        ReminderScheduler.schedule(settingsActivity, days);
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onNothingSelected(AdapterView parent) {
    }
}
