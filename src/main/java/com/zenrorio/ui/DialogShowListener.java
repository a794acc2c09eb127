/*
 * Sets up a confirmation dialog with two check boxes when it appears. The positive button starts
 * disabled. Each box gets an EnableWhenBothCheckedListener that holds the same button and both
 * boxes, and the button's click goes to ActionClickListener.
 */
package com.zenrorio.ui;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final CheckBox firstCheckBox;
    public final CheckBox secondCheckBox;
    public final MainActivity activity;

    public DialogShowListener(AlertDialog dialog, CheckBox firstCheckBox, CheckBox secondCheckBox, MainActivity activity) {
        this.dialog = dialog;
        this.firstCheckBox = firstCheckBox;
        this.secondCheckBox = secondCheckBox;
        this.activity = activity;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Positive button stays disabled until the check boxes allow it
        Button btnOkay = this.dialog.getButton(android.app.Dialog.BUTTON_POSITIVE);
        // Disabling must happen here, after show, because getButton returns the buttons only once
        // the dialog is displayed.
        btnOkay.setEnabled(false);

        // The two listeners differ only in the last argument, 0 for the first box and 1 for the
        // second.
        firstCheckBox.setOnCheckedChangeListener(new EnableWhenBothCheckedListener(btnOkay, firstCheckBox, secondCheckBox, 0));

        secondCheckBox.setOnCheckedChangeListener(new EnableWhenBothCheckedListener(btnOkay, firstCheckBox, secondCheckBox, 1));
        // Replacing the button's click listener stops the automatic dismiss on tap, so
        // ActionClickListener mode 2 receives the dialog itself as well.
        btnOkay.setOnClickListener(new ActionClickListener(2, this.activity, this.dialog));
    }
}
