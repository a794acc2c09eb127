/*
 * Handles the OK button of the custom SMS text dialog. It trims the typed text and rejects blank
 * input with a short toast. Otherwise it saves the text under last_user_custom_message and hands
 * it to the contact-list activity. Mode 0 goes on to the date picker with SMS wanted; any other
 * mode applies the unavailable status to all contacts at once.
 */
package com.zenrorio.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Toast;

import com.zenrorio.R;

public final class CustomSmsClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final EditText input;
    public final SharedPreferences prefs;
    public final ContactListActivity activity;

    public CustomSmsClickListener(EditText input, SharedPreferences prefs, ContactListActivity activity, int mode) {
        this.mode = mode;
        this.input = input;
        this.prefs = prefs;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                String text = kotlin.text.StringsKt.trim(this.input.getText().toString()).toString();
                if (!kotlin.text.StringsKt.isBlank(text)) {
                    // The text is saved before the next step, so it stays stored even if the user
                    // cancels the date picker or the action afterwards.
                    this.prefs.edit().putString("last_user_custom_message", text).apply();
                    this.activity.showDatePicker(text, true);
                } else {
                    Toast.makeText(this.activity, this.activity.getString(R.string.message_cannot_be_empty), Toast.LENGTH_SHORT).show();
                }
                break;
            // SmsOptionClickListener passes mode 1 here, but any non-zero mode lands in this
            // branch.
            default:
                String input = kotlin.text.StringsKt.trim(this.input.getText().toString()).toString();
                if (!kotlin.text.StringsKt.isBlank(input)) {
                    this.prefs.edit().putString("last_user_custom_message", input).apply();
                    this.activity.toggleAllUnavailable(input);
                } else {
                    Toast.makeText(this.activity, this.activity.getString(R.string.message_cannot_be_empty), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
