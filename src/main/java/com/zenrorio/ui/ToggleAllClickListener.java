/*
 * Handles the toggle-all and SMS-choice buttons of the contact list, chosen by kind, and does
 * nothing while toggleInProgress is set. Kind 0 shows the SMS option dialog if any contact is
 * still available. Only when every contact is unavailable, or the list is empty, does it start
 * handleToggleAll directly with the settings preferences and a copy of the list. Any other kind
 * shows the same three-option dialog, but its SmsOptionClickListener gets kind 1 instead of 0.
 */
package com.zenrorio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.zenrorio.R;
import com.zenrorio.model.Contact;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ToggleAllClickListener implements View.OnClickListener {
    public final int kind;

    public final ContactListActivity activity;

    public ToggleAllClickListener(ContactListActivity contactListActivity, int kind) {
        this.kind = kind;
        this.activity = contactListActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ContactListActivity contactListActivity = this.activity;
        switch (this.kind) {
            case 0: {
                // Guards against a second toggle while one is still running.
                if (contactListActivity.toggleInProgress) {
                    return;
                }
                ArrayList allContacts = contactListActivity.allContacts;
                // Offer the SMS options as soon as one contact is still available
                if (!allContacts.isEmpty()) {
                    Iterator it = allContacts.iterator();
                    while (it.hasNext()) {
                        // The loop stops at the first available contact, so the dialog opens at
                        // most once per click.
                        if (!((Contact) it.next()).isUnavailable()) {
                            // The options appear in this order, so the clicked index 0, 1 or 2 is
                            // standard, custom or no SMS.
                            String[] options = {contactListActivity.getString(R.string.option_standard_sms), contactListActivity.getString(R.string.option_custom_sms), contactListActivity.getString(R.string.option_no_sms)};
                            new AlertDialog.Builder(contactListActivity).setTitle(contactListActivity.getString(R.string.choose_sms_title)).setItems(options, new SmsOptionClickListener(contactListActivity, 0)).show();
                            return;
                        }
                    }
                }
                SharedPreferences prefs = contactListActivity.getSharedPreferences("settings", Context.MODE_PRIVATE);
                // toList copies the contacts, so later changes to allContacts do not alter the
                // list handed to the toggle.
                List contacts = CollectionsKt.toList(allContacts);
                // The flag and the disabled buttons are set before the toggle starts, so further
                // taps on either kind return early.
                contactListActivity.toggleInProgress = true;
                contactListActivity.setActionButtonsEnabled(false);
                contactListActivity.handleToggleAll(prefs, contacts);
                return;
            }
            default: {
                if (contactListActivity.toggleInProgress) {
                    return;
                } else {
                    // No contact check is made here; the dialog opens whenever no toggle is
                    // running.
                    new AlertDialog.Builder(contactListActivity).setTitle(contactListActivity.getString(R.string.choose_sms_title)).setItems(new String[]{contactListActivity.getString(R.string.option_standard_sms), contactListActivity.getString(R.string.option_custom_sms), contactListActivity.getString(R.string.option_no_sms)}, new SmsOptionClickListener(contactListActivity, 1)).show();
                    return;
                }
            }
        }
    }
}
