/*
 * Handles dialog button presses for MainActivity, chosen by mode. Modes 0 and 2 open the upgrade
 * page and 3 opens app settings. Any mode above 3 requests the notification permission. Mode 1
 * walks through the call screening role: it checks that the role exists, then either requests it
 * or, when it is already held, records that and resumes onboarding.
 */
package com.zenrorio.ui;

import android.app.role.RoleManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.zenrorio.R;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public MainDialogClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                this.activity.openUpgradePage();
                break;
            case 1:
                // Returns early when the activity is finishing or destroyed, so nothing is started
                // from it.
                if (this.activity.isFinishing() || this.activity.isDestroyed()) {
                    return;
                }

                RoleManager rm = this.activity.getSystemService(RoleManager.class);
                // A missing RoleManager is treated the same as the role being unavailable.
                boolean available = rm != null && rm.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING);

                if (!available) {
                    // Without the role, the user is sent to the default-apps settings screen. If
                    // starting that screen throws, a long toast says call screening is not active
                    // instead.
                    try {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
                        this.activity.startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(this.activity, this.activity.getString(R.string.call_screening_not_active), Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                // rm cannot be null here, because available was true.
                boolean held = rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
                if (!held) {
                    Intent intent = rm.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING);
                    // The request goes through the activity's result launcher, so the outcome
                    // arrives in whatever callback that launcher was registered with.
                    this.activity.activityResultLauncher.launch(intent);
                } else {
                    SharedPreferences sp =
                            this.activity.getSharedPreferences("onboarding_prefs", android.content.Context.MODE_PRIVATE);
                    // The sticky flag in onboarding_prefs is written before
                    // checkPermissionsAndConsent runs, so that check already sees it.
                    sp.edit()
                            .putBoolean("callrole_granted_sticky", true)
                            .apply();
                    this.activity.checkPermissionsAndConsent();
                    this.activity.showTrialNudge();
                }
                break;
            case 2:
                this.activity.openUpgradePage();
                break;
            case 3:
                this.activity.openAppSettings();
                break;
            default:
                // 2001 is the request code the activity receives back along with the permission
                // result.
                this.activity.requestPermissions(
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                        2001
                );
                break;
        }
    }
}
