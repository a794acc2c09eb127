package com.zenrorio.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Activity ohne eigene Oberfläche; beendet sich beim Start sofort wieder.
 * Bei {@code android.telecom.action.POST_CALL} wird zusätzlich der Task entfernt.
 */
public final class PostCallActivity extends Activity {

    @Override
    public final void onCreate( final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent in = getIntent();
        final String action = in != null ? in.getAction() : null;

        final boolean isPostCall = "android.telecom.action.POST_CALL".equals(action);
        if (isPostCall) {
            // Sofort schließen und den Task entfernen
            try {
                // This also removes the task from recents. If it throws, a plain finish() is the
                // fallback.
                finishAndRemoveTask();
            } catch (Throwable t) {
                finish();
            } finally {
                // A transition of 0, 0 turns off the close animation, so nothing shows on screen.
                overridePendingTransition(0, 0);
            }
            return;
        }

        // Andere Starts: ebenfalls direkt schließen
        try {
            if (!isFinishing()) finish();
        } catch (Throwable ignored) {
        }
        overridePendingTransition(0, 0);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Falls noch offen: schließen
        if (!isFinishing()) {
            try {
                if (!isFinishing()) finish();
            } catch (Throwable ignored) {
            }
            overridePendingTransition(0, 0);
        }
    }
}
