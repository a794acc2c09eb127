package support

import android.content.Context
import app.util.ReminderScheduler

object ReminderAlarms {
    fun pendingIntent(ctx: Context) = ReminderScheduler.pendingIntent(ctx)
}
