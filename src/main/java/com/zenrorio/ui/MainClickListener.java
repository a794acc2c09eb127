/*
 * Dispatches taps on the main screen by a mode fixed at construction. Mode 0 opens the privacy
 * page in the device language and 1 the impressum page. Modes 2 to 4 start the contact list,
 * unavailable contacts and missed calls screens. Mode 5 and any other mode close the dialog held
 * in MainActivity.smsPermissionDialog and clear that field. Only mode 5 then posts a
 * RefreshRunnable in mode 1 to the main thread after 150 ms.
 */
package com.zenrorio.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.zenrorio.util.AppSettings;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class MainClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                Resources resources = this.activity.getResources();
                // Only the first locale in the configuration is used, so other languages in the
                // user's list never pick a page.
                java.util.Locale locale = resources.getConfiguration().getLocales().get(0);
                String lang = locale.getLanguage();
                // Lowercasing with Locale.ROOT keeps the map key the same whatever locale the
                // device uses for case rules.
                String langLower = lang.toLowerCase(java.util.Locale.ROOT);

                Map<String, String> langMap = MapsKt.mapOf(
                        new Pair<>("de", "privacy-de.html"),
                        new Pair<>("tr", "privacy-tr.html"),
                        new Pair<>("ar", "privacy-ar.html"),
                        new Pair<>("es", "privacy-es.html"),
                        new Pair<>("fr", "privacy-fr.html"),
                        new Pair<>("it", "privacy-it.html"),
                        new Pair<>("nl", "privacy-nl.html"),
                        new Pair<>("pl", "privacy-pl.html"),
                        new Pair<>("pt", "privacy-pt.html"),
                        new Pair<>("ro", "privacy-ro.html"),
                        new Pair<>("ru", "privacy-ru.html"),
                        new Pair<>("zh", "privacy-zh.html")
                );

                // For example, a German device gives de and privacy-de.html; English or any
                // language not in the map gives null and falls back to privacy.html.
                String suffix = langMap.get(langLower);
                String url = "https://app-docs.example/"
                        + (suffix == null ? "privacy.html" : suffix);

                this.activity.openUrl(url);
                break;

            case 1:
                this.activity.openUrl("https://app-docs.example/impressum.html");
                break;
            case 2:
                this.activity.startActivity(new Intent(this.activity, ContactListActivity.class));
                break;
            case 3:
                this.activity.startActivity(new Intent(this.activity, UnavailableContactsActivity.class));
                break;
            case 4:

                // count_blocked is set to 0 before updateMissedCallBadge runs, so the badge is
                // redrawn from the cleared count before the missed calls screen opens.
                AppSettings.updateBadgeCount(this.activity, "count_blocked", 0, true);

                this.activity.updateMissedCallBadge();

                this.activity.startActivity(new Intent(this.activity, MissedCallsActivity.class));
                break;
            case 5:
                Log.i("Perms", "User tapped: Open app settings (SMS blocked dialog)");
                AlertDialog dialog = this.activity.smsPermissionDialog;
                // Any exception from dismiss is swallowed, so the field below is still cleared.
                try {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {

                }
                this.activity.smsPermissionDialog = null;
                // The refresh is not run at once but queued on the main looper 150 ms after the
                // dismiss call.
                new Handler(Looper.getMainLooper()).postDelayed(
                        new RefreshRunnable(this.activity, 1),
                        150L
                );
                break;
            // Any other mode, such as the 6 wired to the negative button, only closes the dialog
            // and clears the field, with no refresh.
            default:
                AlertDialog openDialog = this.activity.smsPermissionDialog;
                try {
                    if (openDialog != null) {
                        openDialog.dismiss();
                    }
                } catch (Exception e) {

                }
                this.activity.smsPermissionDialog = null;
                break;
        }
    }
}
