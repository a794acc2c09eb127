/*
 * Receives an activity result and routes it by kind. Kind 0 handles the call-screening role
 * request on MainActivity. If the role is held, it sets a sticky flag, runs the permission and
 * consent check and shows a trial nudge; otherwise it shows the default-dialer prompt. Any other
 * kind reads the result as a permission grant for UnavailableContactsActivity, reloading contacts
 * when it is granted and reporting a denial when it is not.
 */
package com.zenrorio.ui;

import android.app.role.RoleManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.zenrorio.base.BaseActivity;

public final class ActivityResultConsumer implements ActivityResultCallback {
    public final int kind;

    public final BaseActivity activity;

    public ActivityResultConsumer(BaseActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object value) {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.activity;
                ActivityResult result = (ActivityResult) value;
                // The result can arrive while the activity is closing, and returning here keeps
                // the UI from being touched.
                if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
                    return;
                }
                // The result code is never read; the outcome depends only on whether RoleManager
                // reports the role as held now.
                RoleManager roleManager = mainActivity.getSystemService(RoleManager.class);
                if (roleManager != null && roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
                    SharedPreferences onboardingPrefs = mainActivity.getSharedPreferences("onboarding_prefs", Context.MODE_PRIVATE);
                    onboardingPrefs.edit().putBoolean("callrole_granted_sticky", true).apply();
                    mainActivity.checkPermissionsAndConsent();
                    mainActivity.showTrialNudge();
                    return;
                }
                mainActivity.showDefaultDialerPrompt();
                return;
            default:
                UnavailableContactsActivity unavailableContactsActivity = (UnavailableContactsActivity) this.activity;
                // The Boolean is unboxed in the test below, so the value must not be null.
                Boolean enabled = (Boolean) value;
                if (enabled) {
                    unavailableContactsActivity.reloadContacts();
                    return;
                } else {
                    unavailableContactsActivity.onPermissionDenied();
                    return;
                }
        }
    }
}
