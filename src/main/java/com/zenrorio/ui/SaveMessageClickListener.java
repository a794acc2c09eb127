/*
 * Saves a custom unavailability message from a dialog's text field and marks the contact
 * unavailable with it. The input is trimmed, and a blank result only shows a toast, so nothing is
 * saved and the contact stays as it was.
 */
package com.zenrorio.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.zenrorio.R;
import com.zenrorio.model.Contact;

import kotlin.text.StringsKt;

public final class SaveMessageClickListener implements DialogInterface.OnClickListener {
    public final Contact contact;

    public final EditText input;

    public final String key;

    public final Long until;

    public final ContactAdapter adapter;

    public SaveMessageClickListener(EditText editText, ContactAdapter contactAdapter, String key, Contact contact, Long until) {
        this.input = editText;
        this.adapter = contactAdapter;
        this.key = key;
        this.contact = contact;
        this.until = until;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Example: "  Back soon \n" becomes "Back soon", while "   " becomes empty and is rejected
        // below.
        String msg = StringsKt.trim(this.input.getText().toString()).toString();
        if (StringsKt.isBlank(msg)) {
            Context context = adapter.context;
            Toast.makeText(context, context.getString(R.string.message_cannot_be_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        // The preference under key stores the trimmed text without the signature, while
        // markUnavailable receives the signed text.
        String fullMessage = adapter.appendSignature(msg);
        adapter.prefs.edit().putString(key, msg).apply();
        adapter.markUnavailable(contact, this.until, fullMessage);
    }
}
