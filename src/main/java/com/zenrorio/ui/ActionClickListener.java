package com.zenrorio.ui;

import android.view.View;

import app.tasks2.DialogHolder;

import com.zenrorio.model.Contact;

import kotlin.collections.builders.c_2;

/**
 * The kind decides how target and payload are cast. Kinds 0 and 1 take a ContactAdapter and a
 * Contact, and any other kind takes a MainActivity and a DialogHolder.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int kind;

    public final Object payload;

    public final Object target;

    public ActionClickListener(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int kind = this.kind;
        Object payload = this.payload;
        Object target = this.target;
        switch (kind) {
            case 0: {
                ContactAdapter contactAdapter = (ContactAdapter) target;
                Contact contact = (Contact) payload;
                c_2.l(contactAdapter, "this$0");
                c_2.l(contact, "$contact");
                c_2.i(view);
                contactAdapter.invokeWithDebounce(view, new ContactAdapter$getView$2$1(contact, contactAdapter));
                return;
            }
            case 1: {
                ContactAdapter contactAdapter = (ContactAdapter) target;
                Contact contact = (Contact) payload;
                c_2.l(contactAdapter, "this$0");
                c_2.l(contact, "$contact");
                c_2.i(view);
                contactAdapter.invokeWithDebounce(view, new ContactAdapter$getView$3$1(contact, contactAdapter));
                return;
            }
            default: {
                MainActivity mainActivity = (MainActivity) target;
                DialogHolder dialogHolder = (DialogHolder) payload;
                int requestCode = MainActivity.REQUEST_CODE;
                c_2.l(mainActivity, "this$0");
                c_2.l(dialogHolder, "$dialog");
                // Consent is recorded in memory and in both preference files before the dialog
                // closes. The version written to both files is 1.
                mainActivity.consentAccepted = true;
                mainActivity.getSharedPreferences("settings", 0).edit().putBoolean("consent_costs_accepted", true).putBoolean("consent_terms_accepted", true).putInt("consent_version", 1).apply();
                mainActivity.getSharedPreferences("onboarding_prefs", 0).edit().putBoolean("shown", true).putInt("last_shown_version", 1).putLong("first_open_ms", System.currentTimeMillis()).apply();
                // The dialog is dismissed first, so the permission requests do not appear beneath
                // it.
                dialogHolder.dismiss();
                mainActivity.requestMissingPermissions();
                mainActivity.requestNotificationPermission();
                return;
            }
        }
    }
}
