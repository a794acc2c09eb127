/*
 * Handles a click in one of three ways chosen by kind. Kinds 0 and 1 hand the clicked view and a
 * new action object to the adapter's runDebounced. Kind 0 uses an UnavailableToggleAction and kind
 * 1 a SetTimeAction. Any other kind accepts consent: it flags the activity, writes consent and
 * onboarding markers to two preference files, closes the dialog and then starts the permission
 * requests.
 */
package com.zenrorio.ui;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.zenrorio.model.Contact;


/**
 * The kind decides how target and payload are cast. Kinds 0 and 1 take a ContactAdapter and a
 * Contact, and any other kind takes a MainActivity and an AlertDialog.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int kind;

    public final Object payload;

    public final Object target;

    /**
     * Argument order is target before payload, while the fields are declared the other way round.
     */
    public ActionClickListener(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                ContactAdapter contactAdapter = (ContactAdapter) this.target;
                Contact contact = (Contact) this.payload;
                contactAdapter.runDebounced(view, new UnavailableToggleAction(contact, contactAdapter));
                return;
            }
            case 1: {
                ContactAdapter contactAdapter = (ContactAdapter) this.target;
                Contact contact = (Contact) this.payload;
                contactAdapter.runDebounced(view, new SetTimeAction(contact, contactAdapter));
                return;
            }
            default: {
                MainActivity mainActivity = (MainActivity) this.target;
                AlertDialog dialog = (AlertDialog) this.payload;
                mainActivity.consentAccepted = true;
                // Both consent flags and consent version 1 go out in one editor and one apply, so
                // they are stored together, asynchronously.
                mainActivity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("consent_costs_accepted", true).putBoolean("consent_terms_accepted", true).putInt("consent_version", 1).apply();
                // first_open_ms gets the current wall-clock time on each acceptance click, not
                // only the first.
                mainActivity.getSharedPreferences("onboarding_prefs", Context.MODE_PRIVATE).edit().putBoolean("shown", true).putInt("last_shown_version", 1).putLong("first_open_ms", System.currentTimeMillis()).apply();
                dialog.dismiss();
                mainActivity.requestMissingPermissions();
                // While the 3001 request is open, its answer asks for notifications.
                if (!mainActivity.permissionRequestOpen) mainActivity.requestNotificationPermission();
                return;
            }
        }
    }
}
