/*
 * Switches the device between priority-only and all-interruptions mode; the contact screens and
 * the bulk reset call it with on or off.
 */
package com.zenrorio.util

import android.app.NotificationManager
import android.content.Context

/** Schaltet "Nicht stören" (nur Prioritäts-Anrufe) ein oder aus – nur mit Zugriff auf die DND-Richtlinie. */
object DndController {
    @JvmStatic
    fun applyDnd(ctx: Context, on: Boolean) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Without notification policy access the call does nothing and reports nothing, so callers
        // cannot tell whether the mode changed.
        if (nm.isNotificationPolicyAccessGranted) {
            nm.setInterruptionFilter(
                if (on) NotificationManager.INTERRUPTION_FILTER_PRIORITY else NotificationManager.INTERRUPTION_FILTER_ALL
            )
        }
    }
}
