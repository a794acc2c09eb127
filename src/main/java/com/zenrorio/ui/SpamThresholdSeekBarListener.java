/*
 * Connects the spam threshold seek bar in SettingsActivity to its label and its stored setting.
 * While the user drags, the label shows the percent; on release, the percent is saved as a
 * fraction. Both paths turn progress into a percent the same way: add spamThresholdMin, then clamp
 * to the range from min to max.
 */
package com.zenrorio.ui;

import android.content.Context;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenrorio.R;

import kotlin.ranges.RangesKt;

public final class SpamThresholdSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final SettingsActivity settingsActivity;

    public SpamThresholdSeekBarListener(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // For example, with a minimum of 50 and maximum of 95, progress 30 gives 80, while
        // progress 60 gives 110 and is clamped to 95.
        int percent = RangesKt.coerceIn(settingsActivity.spamThresholdMin + progress, settingsActivity.spamThresholdMin, settingsActivity.spamThresholdMax);
        TextView textView = settingsActivity.spamThresholdValue;
        if (textView != null) {
            textView.setText(settingsActivity.getString(R.string.spam_threshold_value, percent));
        } else {
            // A null label throws Kotlin's uninitialized-property exception, naming
            // spamThresholdValue.
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("spamThresholdValue");
            throw null;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // A null seek bar counts as progress 0, which maps to the minimum.
        int percent = RangesKt.coerceIn(settingsActivity.spamThresholdMin + (seekBar != null ? seekBar.getProgress() : 0), settingsActivity.spamThresholdMin, settingsActivity.spamThresholdMax);
        // Percent value is stored as a fraction
        float fraction = percent / 100.0f;
        // For example, 80 percent is stored as 0.8f under spamThresholdKey in the prefsFileName
        // preferences file.
        settingsActivity.getSharedPreferences(settingsActivity.prefsFileName, Context.MODE_PRIVATE).edit().putFloat(settingsActivity.spamThresholdKey, fraction).apply();
    }
}
