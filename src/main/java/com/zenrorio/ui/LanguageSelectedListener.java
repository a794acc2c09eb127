/*
 * Reacts to a language spinner selection by asking the user to confirm a restart in the new
 * language. The selected position indexes both languageCodes and languageNames on the activity, so
 * the two lists must follow the spinner's order. Selecting the language already stored in
 * AppSettings does nothing.
 */
package com.zenrorio.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import com.zenrorio.R;
import com.zenrorio.util.AppSettings;

import java.util.ArrayList;

public final class LanguageSelectedListener implements AdapterView.OnItemSelectedListener {
    public final SettingsActivity settingsActivity;

    public final Context context;

    public LanguageSelectedListener(SettingsActivity settingsActivity, Context context) {
        this.settingsActivity = settingsActivity;
        this.context = context;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        String selectedCode = (String) settingsActivity.languageCodes.get(position);
        String currentCode = AppSettings.getLanguage(context);
        // The same code as the saved one returns here, so no dialog appears for it.
        if (selectedCode.equals(currentCode)) {
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(settingsActivity);
        alertDialogBuilder.setTitle(settingsActivity.getString(R.string.language_change_title));
        ArrayList<String> languageNames = settingsActivity.languageNames;
        if (languageNames != null) {
            alertDialogBuilder.setMessage(settingsActivity.getString(R.string.language_change_confirm, languageNames.get(position)));
            // Confirming hands the context, the chosen code and the activity to
            // OptionClickListener with kind 1. Cancelling gives MessageClickListener the current
            // code.
            alertDialogBuilder.setPositiveButton(R.string.btn_restart, new OptionClickListener(context, 1, selectedCode, settingsActivity));
            alertDialogBuilder.setNegativeButton(android.R.string.cancel, new MessageClickListener(settingsActivity, currentCode, 1));
            alertDialogBuilder.show();
            return;
        }
        // A null languageNames ends in Kotlin's uninitialized-property exception, so the throw
        // null after it is never reached.
        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("languageOptions");
        throw null;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onNothingSelected(AdapterView parent) {
    }
}
