/*
 * Handles two settings clicks chosen by kind. Kind 0 opens the privacy policy URL from resources
 * in a viewing app and shows a toast if starting that app throws. Any other kind reads the
 * installed package's versionName, uses "1.0" when it is null, and shows it in an About dialog
 * with an OK button. Any exception that escapes either branch is passed on unchanged through the
 * generic helper.
 */
package com.zenrorio.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import com.zenrorio.R;

public final class InfoClickListener implements View.OnClickListener {
    public final int kind;

    public final SettingsActivity settingsActivity;

    public InfoClickListener(SettingsActivity settingsActivity, int kind) {
        this.kind = kind;
        this.settingsActivity = settingsActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        try {
            switch (kind) {
                case 0: {
                    String url = settingsActivity.getString(R.string.privacy_policy_url);
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        settingsActivity.startActivity(intent);
                        return;
                    } catch (Throwable e) {
                        Toast.makeText(settingsActivity, settingsActivity.getString(R.string.cannot_open_link), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                default: {
                    // Fallback shown when the package reports a null versionName.
                    String version = "1.0";
                    // From API 33 the flags come from PackageInfoFlags, and older releases pass plain 0.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        String versionName = settingsActivity.getPackageManager().getPackageInfo(settingsActivity.getPackageName(), PackageManager.PackageInfoFlags.of(0)).versionName;
                        if (versionName != null) {
                            version = versionName;
                        }
                    } else {
                        String versionName = settingsActivity.getPackageManager().getPackageInfo(settingsActivity.getPackageName(), 0).versionName;
                        if (versionName != null) {
                            version = versionName;
                        }
                    }
                    // app_version is a format string, and the version becomes its argument.
                    String versionText = settingsActivity.getString(R.string.app_version, version);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(settingsActivity);
                    alertDialogBuilder.setTitle(settingsActivity.getString(R.string.about));
                    alertDialogBuilder.setMessage(versionText);
                    // A null listener means OK only closes the dialog.
                    alertDialogBuilder.setPositiveButton(R.string.ok, null);
                    alertDialogBuilder.show();
                    return;
                }
            }
        } catch (Throwable throwable) {
            // rethrow never returns normally; the throw here only satisfies the compiler's flow
            // analysis.
            throw rethrow(throwable);
        }
    }

    // Rethrows checked exceptions (e.g. from getPackageInfo) without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception object is thrown as is.
        throw (T) thrown;
    }
}
