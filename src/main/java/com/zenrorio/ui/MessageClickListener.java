/*
 * Handles a dialog's positive button using a string fixed at construction. The host is cast to the
 * activity that the mode requires. Mode 0 applies the message to all contacts through
 * ContactListActivity.toggleAllUnavailable. Any other mode treats the string as a language code
 * and selects it in the SettingsActivity spinner.
 */
package com.zenrorio.ui;

import android.content.DialogInterface;
import android.widget.AdapterView;

import com.zenrorio.base.BaseActivity;

public final class MessageClickListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final BaseActivity host;
    public final String message;

    public MessageClickListener(BaseActivity host, String message, int mode) {
        this.mode = mode;
        this.host = host;
        this.message = message;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                // The cast throws ClassCastException unless the host really is a
                // ContactListActivity, so the mode must match the host passed in.
                ContactListActivity activity = (ContactListActivity) this.host;
                activity.toggleAllUnavailable(this.message);
                break;
            default:
                SettingsActivity settingsActivity = (SettingsActivity) this.host;
                int index = settingsActivity.languageCodes.indexOf(this.message);
                // A code not in languageCodes gives indexOf -1 and falls back to position 0, the
                // first spinner entry.
                int selectedIndex = index >= 0 ? index : 0;
                AdapterView spinner = settingsActivity.languageSpinner;
                if (spinner != null) {
                    spinner.setSelection(selectedIndex);
                } else {
                    // A null spinner throws Kotlin's uninitialized-property exception, naming
                    // spinnerLanguage.
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("spinnerLanguage");
                    throw null;
                }
                break;
        }
    }
}
