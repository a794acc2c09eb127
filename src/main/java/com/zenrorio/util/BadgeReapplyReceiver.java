/*
 * Lets only boot-completed, user-unlocked and own-package-replaced broadcasts through, then runs a
 * TaskRunner on a new thread with the application context, a value of 10, the action and the open
 * pending broadcast result.
 */
package com.zenrorio.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.runner.TaskRunner;

/**
 * Empfängt Boot-, Entsperr- und Update-Broadcasts und stellt die Badges im Hintergrund wieder her.
 */
public final class BadgeReapplyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        if (action == null) return;

        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:
            case Intent.ACTION_USER_UNLOCKED:
            case Intent.ACTION_MY_PACKAGE_REPLACED:
                break;
            // Any other action is logged and dropped before goAsync, so no pending result is
            // opened for it.
            default:
                Log.d("BadgeReapplyReceiver", "\u2139\ufe0f Ignoriere Aktion: " + action);
                return;
        }

        // Nothing in this method finishes the pending result; it is handed to the runner.
        final PendingResult pendingResult = goAsync();
        // The background thread gets the application context, not the receiver's short-lived one.
        final Context appCtx = context.getApplicationContext();

        new Thread(new TaskRunner(appCtx, 10, action, pendingResult)).start();
    }
}
