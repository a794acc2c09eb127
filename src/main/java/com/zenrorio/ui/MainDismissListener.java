/*
 * Clears MainActivity's dialog state when a dialog is dismissed. Mode 0 marks onboarding as no
 * longer showing and drops consentDialog; any other mode drops smsPermissionDialog, so later
 * checks of those fields see no open dialog.
 */
package com.zenrorio.ui;

import android.content.DialogInterface;

public final class MainDismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final MainActivity activity;

    public MainDismissListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (this.mode) {
            case 0:
                this.activity.onboardingShowing = false;
                this.activity.consentDialog = null;
                break;
            default:
                this.activity.smsPermissionDialog = null;
                break;
        }
    }
}
