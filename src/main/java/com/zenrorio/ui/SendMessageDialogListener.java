package com.zenrorio.ui;

import android.content.DialogInterface;

import com.zenrorio.model.Contact;


/**
 * Confirms a prepared message by passing contact, until and message to markUnavailable as given.
 * until is a boxed Long and is not checked here.
 */
public final class SendMessageDialogListener implements DialogInterface.OnClickListener {
    public final Contact contact;

    public final Long until;

    public final String message;

    public final ContactAdapter adapter;

    public SendMessageDialogListener(ContactAdapter contactAdapter, Contact contact, Long until, String message) {
        this.adapter = contactAdapter;
        this.contact = contact;
        this.until = until;
        this.message = message;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.adapter.markUnavailable(this.contact, this.until, this.message);
    }
}
