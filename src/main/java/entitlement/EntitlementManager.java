/*
 * Reads the app's entitlement from the private notthere_pro preferences: a pro boolean that
 * defaults to false, and a trial end in epoch milliseconds that is turned into days left.
 */
package entitlement;

import android.content.Context;

/**
 * Pro flag and trial days, read from the notthere_pro prefs.
 */
public final class EntitlementManager {
  private EntitlementManager() {
  }

  public static boolean isPro(Context context) {
    return context.getSharedPreferences("notthere_pro", Context.MODE_PRIVATE).getBoolean("is_pro", false);
  }

  /**
   * Whole days remaining, rounded down and never negative. With no stored end it reports 14.
   */
  public static int trialDaysLeft(Context context) {
    long end = context.getSharedPreferences("notthere_pro", Context.MODE_PRIVATE).getLong("trial_end_ms", 0L);
    if (end <= 0L) return 14;
    // Example: 36 hours left divides to 1.5 days and truncates to 1.
    return Math.max(0, (int) ((end - System.currentTimeMillis()) / (24L * 60 * 60 * 1000)));
  }
}
