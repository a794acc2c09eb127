/*
 * Once an AlertDialog is shown, its positive and negative buttons are rewired so that taps go to
 * MainClickListener modes 5 and 6 instead of the dialog's own button handling.
 */
package com.zenrorio.ui;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

public final class DialogButtonsShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final MainActivity activity;

    public DialogButtonsShowListener(AlertDialog dialog, MainActivity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // AlertDialog buttons exist only after the dialog is shown, which is why this wiring lives
        // in onShow rather than at build time.
        View btnPos = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        View btnNeg = this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        // Setting the view click listener directly means the dialog no longer dismisses itself on
        // tap.
        btnPos.setOnClickListener(new MainClickListener(this.activity, 5));
        btnNeg.setOnClickListener(new MainClickListener(this.activity, 6));
    }
}
