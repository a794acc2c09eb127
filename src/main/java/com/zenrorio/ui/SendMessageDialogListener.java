package com.zenrorio.ui;

import android.content.DialogInterface;

import com.zenrorio.model.Contact;


/**
 * Confirms a prepared message by passing contact, id and message to markUnavailable as given. The
 * id is a boxed Long and is not checked here.
 */
public final class SendMessageDialogListener implements DialogInterface.OnClickListener {
    public final Contact contact;

    public final Long id;

    public final String message;

    public final ContactAdapter owner;

    public SendMessageDialogListener(ContactAdapter contactAdapter, Contact contact, Long id, String message) {
        this.owner = contactAdapter;
        this.contact = contact;
        this.id = id;
        this.message = message;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        ContactAdapter adapter = this.owner;
        Contact contact = this.contact;
        String message = this.message;
        adapter.markUnavailable(contact, this.id, message);
    }
}
