/*
 * Handles a tap in a dialog option list, with the meaning of the three Object fields chosen by
 * mode. Mode 0 serves a per-contact SMS menu: it shows a confirmation for the standard signed
 * message, opens an editor for a custom message, or marks the contact unavailable. Any other mode
 * applies a language picked on the settings screen, then restarts the app at MainActivity.
 */
package com.zenrorio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.zenrorio.R;
import com.zenrorio.model.Contact;
import com.zenrorio.util.PhoneNumbers;

import app.util.LocaleHelper;

public final class OptionClickListener implements DialogInterface.OnClickListener {
    /**
     * Mode 0 expects first as ContactAdapter, second as Contact and third as a Long timestamp; any
     * other mode expects a Context, a language code String and the SettingsActivity, and a wrong
     * type fails with ClassCastException in onClick.
     */
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;

    public OptionClickListener(Object first, int mode, Object second, Object third) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int currentMode = this.mode;
        Object thirdArg = this.third;
        Object secondArg = this.second;
        Object firstArg = this.first;
        switch (currentMode) {
            case 0:
                ContactAdapter contactAdapter = (ContactAdapter) firstArg;
                Contact contact = (Contact) secondArg;
                Long timestamp = (Long) thirdArg;
                Context context = contactAdapter.context;
                // Item index 0 is the standard message, 1 the custom message and 2 marks the
                // contact unavailable with reason "NO_SMS"; any other index does nothing.
                if (which != 0) {
                    if (which != 1) {
                        if (which == 2) {
                            contactAdapter.markUnavailable(contact, timestamp, "NO_SMS");
                            return;
                        }
                        return;
                    }
                    final EditText editText = new EditText(context);
                    editText.setHint(context.getString(R.string.enter_custom_message));

                    String phone = contact.getPhone();
                    String normalizedPhone = PhoneNumbers.dedupKey(phone);
                    // When dedupKey gives null the raw number is used as the key, so saving and
                    // lookup still have a key.
                    if (normalizedPhone == null) {
                        normalizedPhone = phone;
                    }

                    String rawPhone = contact.getPhone();
                    SharedPreferences sharedPreferences = contactAdapter.prefs;

                    // Looks up the saved text under the normalized key first, falling back to the
                    // raw number, then to empty, so text stored under either key is offered for
                    // editing.
                    String savedMessage = sharedPreferences.getString(normalizedPhone, sharedPreferences.getString(rawPhone, ""));
                    editText.setText(savedMessage != null ? savedMessage : "");

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getString(R.string.option_custom_sms));
                    builder.setView(editText);
                    builder.setPositiveButton(context.getString(R.string.ok), new SaveMessageClickListener(editText, contactAdapter, normalizedPhone, contact, timestamp));
                    // Cancel is not a plain dismiss; it passes the contact to
                    // SmsOptionClickListener with argument 2.
                    builder.setNegativeButton(context.getString(R.string.cancel), new SmsOptionClickListener(contact, 2));
                    builder.show();
                    return;
                }
                String standardMessage = context.getString(R.string.standard_sms_message);
                // The resource text is trimmed before the signature is appended, and the same
                // signed string is both shown and handed to the send listener, so the user
                // confirms the exact text.
                final String signedMessage = contactAdapter.appendSignature(kotlin.text.StringsKt.trim(standardMessage).toString());
                new AlertDialog.Builder(context).setTitle(context.getString(R.string.option_standard_sms)).setMessage(signedMessage).setPositiveButton(context.getString(R.string.ok), new SendMessageDialogListener(contactAdapter, contact, timestamp, signedMessage)).setNegativeButton(context.getString(R.string.back), null).show();
                return;
            default:
                Context appContext = (Context) firstArg;
                String selectedLang = (String) secondArg;
                SettingsActivity settingsActivity = (SettingsActivity) thirdArg;
                SharedPreferences settingsPrefs = appContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
                // Written to the "settings" preferences under "language" with apply(), before the
                // locale is applied below.
                settingsPrefs.edit().putString("language", selectedLang).apply();
                Context localizedContext = LocaleHelper.setAppLocale(settingsActivity);
                Intent intent = new Intent(localizedContext, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK discards the existing task, so MainActivity
                // starts fresh in the new locale; finish() ends the settings screen as well.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                settingsActivity.startActivity(intent);
                settingsActivity.finish();
                return;
        }
    }
}
