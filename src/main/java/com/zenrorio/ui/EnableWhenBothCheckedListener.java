package com.zenrorio.ui;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Enables the button only while both check boxes are checked. The kind does not change this, since
 * both branches apply the same rule.
 */
public final class EnableWhenBothCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;

    public final CheckBox firstCheckBox;

    public final Button button;

    public final CheckBox secondCheckBox;

    public EnableWhenBothCheckedListener(Button button, CheckBox check1, CheckBox check2, int kind) {
        this.kind = kind;
        this.button = button;
        this.firstCheckBox = check1;
        this.secondCheckBox = check2;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        int kind = this.kind;
        CheckBox check2 = this.secondCheckBox;
        CheckBox check1 = this.firstCheckBox;
        Button button = this.button;
        switch (kind) {
            case 0: {
                // Both boxes are read each time because isChecked only reflects the box that
                // changed.
                button.setEnabled(check1.isChecked() && check2.isChecked());
                return;
            }
            default: {
                button.setEnabled(check1.isChecked() && check2.isChecked());
                return;
            }
        }
    }
}
