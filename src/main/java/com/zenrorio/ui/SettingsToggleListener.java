/*
 * Saves a switch's checked state to a preference chosen by kind. Kinds 0 and 1 write
 * block_foreign_enabled and block_private_enabled in the settings file. Any other kind writes the
 * activity's spamRespectContactsKey in its prefsFileName file, and for that kind the context must
 * be a SettingsActivity.
 */
package com.zenrorio.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

public final class SettingsToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;

    public final Context context;

    public SettingsToggleListener(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (kind) {
            case 0: {
                SharedPreferences settingsPrefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                settingsPrefs.edit().putBoolean("block_foreign_enabled", isChecked).apply();
                return;
            }
            case 1: {
                SharedPreferences settingsPrefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
                settingsPrefs.edit().putBoolean("block_private_enabled", isChecked).apply();
                return;
            }
            default: {
                // Here the cast fails with ClassCastException unless the listener was built with a
                // SettingsActivity.
                SettingsActivity activity = (SettingsActivity) context;
                activity.getSharedPreferences(activity.prefsFileName, Context.MODE_PRIVATE).edit().putBoolean(activity.spamRespectContactsKey, isChecked).apply();
                return;
            }
        }
    }
}
