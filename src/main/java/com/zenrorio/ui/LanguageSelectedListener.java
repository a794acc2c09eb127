package com.zenrorio.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import app.tasks2.AlertDialogBuilder;

import com.bumptech.glide.d_2;
import com.zenrorio.R;

import java.util.ArrayList;

import kotlin.collections.builders.c_2;

public final class LanguageSelectedListener implements AdapterView.OnItemSelectedListener {
    public final SettingsActivity activity;

    public final Context context;

    public LanguageSelectedListener(SettingsActivity settingsActivity, Context context) {
        this.activity = settingsActivity;
        this.context = context;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        c_2.l(parent, "parent");
        SettingsActivity settingsActivity = this.activity;
        // The position indexes both languageCodes and languageNames, so the two lists must stay in
        // the same order.
        String selectedCode = (String) settingsActivity.languageCodes.get(position);
        Context appCtx = this.context;
        c_2.k(appCtx, "$appCtx");
        String currentCode = d_2.q(appCtx);
        // Picking the language already in use does nothing. This also absorbs the initial callback
        // when the spinner starts on it.
        if (c_2.b(selectedCode, currentCode)) {
            return;
        }
        // Nothing changes until the user confirms. The choice is handed to the positive button's
        // listener.
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(settingsActivity);
        alertDialogBuilder.setTitle(settingsActivity.getString(R.string.language_change_title));
        ArrayList<String> languageNames = settingsActivity.languageNames;
        if (languageNames != null) {
            alertDialogBuilder.setMessage(settingsActivity.getString(R.string.language_change_confirm, languageNames.get(position)));
            alertDialogBuilder.setPositiveButton(new OptionClickListener(appCtx, 1, selectedCode, settingsActivity));
            alertDialogBuilder.setNegativeButton(android.R.string.cancel, new MessageClickListener(settingsActivity, currentCode, 1));
            alertDialogBuilder.show();
            return;
        }
        c_2.T("languageOptions");
        throw null;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onNothingSelected(AdapterView parent) {
    }
}
