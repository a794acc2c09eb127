package util

import android.content.Context
import app.util.ReminderScheduler
import com.zenrorio.util.ReminderScheduler.Policy

object ReminderPlanner {
    @JvmStatic fun schedule(ctx: Context, days: Int, policy: Policy) = ReminderScheduler.schedule(ctx, days, policy)
}
