/*
 * Maps the checked spam radio button to a mode string, saves it and enables the other spam
 * controls unless the mode is off.
 */
package com.zenrorio.ui;

import android.content.Context;
import android.widget.RadioGroup;

import com.zenrorio.R;

public final class SpamModeRadioListener implements RadioGroup.OnCheckedChangeListener {
    public final SettingsActivity activity;

    public SpamModeRadioListener(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }

    @Override // android.widget.RadioGroup.OnCheckedChangeListener
    public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        String mode;
        if (checkedId == R.id.radioSpamBlock) {
            mode = "block";
        } else if (checkedId == R.id.radioSpamSilence) {
            mode = "silence";
        } else {
            // Any other id, including the -1 that RadioGroup passes when its check is cleared,
            // counts as off.
            mode = "off";
        }
        activity.getSharedPreferences(activity.prefsFileName, Context.MODE_PRIVATE).edit().putString(activity.spamModeKey, mode).apply();
        // Controls are enabled for both block and silence and disabled only for off.
        activity.setSpamControlsEnabled(!mode.equals("off"));
    }
}
