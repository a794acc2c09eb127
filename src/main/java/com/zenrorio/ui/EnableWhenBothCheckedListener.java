/*
 * Keeps a button enabled only while two checkboxes are both checked. The check is made again on
 * each change of a box it listens to. The isChecked argument is ignored and both boxes are read
 * directly, so one listener can serve either box.
 */
package com.zenrorio.ui;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public final class EnableWhenBothCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;

    public final CheckBox firstCheckBox;

    public final Button button;

    public final CheckBox secondCheckBox;

    public EnableWhenBothCheckedListener(Button button, CheckBox firstCheckBox, CheckBox secondCheckBox, int kind) {
        this.kind = kind;
        this.button = button;
        this.firstCheckBox = firstCheckBox;
        this.secondCheckBox = secondCheckBox;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.kind) {
            case 0: {
                // Example: first checked and second unchecked gives false, which disables the
                // button; checking the second then gives true.
                this.button.setEnabled(this.firstCheckBox.isChecked() && this.secondCheckBox.isChecked());
                return;
            }
            default: {
                this.button.setEnabled(this.firstCheckBox.isChecked() && this.secondCheckBox.isChecked());
                return;
            }
        }
    }
}
