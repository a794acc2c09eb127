/*
 * Drives the activity that guards the app through each outcome of the Google account picker and
 * Firebase sign-in, then checks that the main and missed-calls screens route through it. runGate
 * builds the gate, answers any picker request with a built account result and pumps the main
 * looper until the gate finishes. Each step then reads the trial end or pro flag left in
 * notthere_pro.
 */
package com.zenrorio

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.zenrorio.play.AuthGateActivity
import com.zenrorio.ui.MainActivity
import com.zenrorio.ui.MissedCallsActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowSystemClock

/**
 * The trial/pro gate. Firebase Auth keeps its signed-in user for the whole JVM, as on a phone, so the
 * sign-in paths run first (a_) and the gate after them (b_) takes whichever path the gate then picks.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(instrumentedPackages = ["com.zenrorio", "entitlement"]) // the app reads the emulated clock
class AuthGateTest {
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000.
     */
    private val day = 86_400_000L
    private fun pro() = RuntimeEnvironment.getApplication().getSharedPreferences("notthere_pro", 0)

    private fun assertTrialEnd(expected: Long) {
        val end = pro().getLong("trial_end_ms", 0)
        // A 5-second tolerance, since the gate reads the clock when it runs, not at the t0 the
        // test read.
        assertTrue("trial_end_ms $end, expected $expected", Math.abs(end - expected) < 5_000)
    }

    /** The result SignInHubActivity returns: the account on success, the status on failure. */
    private fun account(sub: String?): Intent {
        // A sub gives a three-part, dot-separated token whose middle part is URL-safe, unpadded
        // Base64 of {"sub": sub}; null gives a string with no dots.
        val token = if (sub == null) "not-a-jwt" else "e30." + Base64.encodeToString(
            """{"sub":"$sub"}""".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) + ".sig"
        val acc = GoogleSignInAccount.zaa("1", token, "u@example.org", "U", "U", "U", null as Uri?, 0L, "o", emptySet())
        return Intent().putExtra("googleSignInAccount", acc)
    }

    /** Runs the gate as started; if it opens the Google account picker, the user answers with [answer]. */
    private fun runGate(start: Intent?, code: Int = Activity.RESULT_OK, answer: Intent? = account("g-1")): Boolean {
        val gate = Robolectric.buildActivity(AuthGateActivity::class.java, start).setup().get()
        // Null when the gate found a signed-in user and started no picker; the return value
        // reports which case happened.
        val picker = shadowOf(gate).nextStartedActivityForResult
        // Delivers the answer as if the picker had returned to the gate.
        if (picker != null) shadowOf(gate).receiveResult(picker.intent, code, answer)
        // At most 300 rounds of idle plus a 10 ms sleep, about three seconds, so work done off the
        // main thread can post back.
        repeat(300) { if (!gate.isFinishing) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        assertTrue("gate finishes", gate.isFinishing)
        return picker != null
    }

    @Test
    fun a_eachSignInPathEndsInItsResult() {
        // Cancelled account picker: the gate finishes and writes nothing.
        assertTrue(runGate(null, Activity.RESULT_CANCELED, Intent().putExtra("googleSignInStatus", Status(12501))))
        // The cancel carries status 12501 and no account, so no trial end may be stored.
        assertFalse(pro().contains("trial_end_ms"))

        // Google account whose id token Firebase refuses: local 14-day trial.
        val t0 = ShadowSystem.currentTimeMillis()
        assertTrue(runGate(null, answer = account(null)))
        // The default is true, so a missing key fails as well: the flag must be stored as false.
        assertFalse(pro().getBoolean("is_pro", true))
        assertTrialEnd(t0 + 14 * day)

        // Google sign-in and Firebase sign-in succeed, the entitlement server refuses: local trial,
        // never later than the one stored.
        ShadowSystemClock.advanceBy(Duration.ofDays(1))
        // A day later, a sign-in whose server read is refused must not move the end to t0 + 15
        // days; it stays at t0 + 14.
        assertTrue(runGate(null))
        assertTrialEnd(t0 + 14 * day)

        // Already signed in: no account picker; the refused read keeps the local trial.
        ShadowSystemClock.advanceBy(Duration.ofDays(1))
        // No picker opens because the Firebase user from the previous step persists.
        assertFalse(runGate(null))
        assertFalse(pro().getBoolean("is_pro", true))
        assertTrialEnd(t0 + 14 * day)
    }

    @Test
    fun b_firstRunGateLicenceItemAndEndedTrial() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val sh = shadowOf(main.get())
        // The first activity MainActivity starts must be the gate.
        val first = sh.nextStartedActivity
        assertEquals(AuthGateActivity::class.java.name, first.component!!.className)
        runGate(first)
        // Pausing and resuming lets MainActivity react to what the gate stored.
        main.pause().resume()

        assertTrue(sh.clickMenuItem(R.id.menu_activate_license))
        // The in-app upgrade screen, started by name (a build without it falls back to the web shop).
        assertEquals("com.zenrorio.ui.UpgradeActivity", sh.nextStartedActivity.component!!.className)
        assertFalse(main.get().isFinishing)

        // Fifteen days on the trial has ended: the gate refreshes once, then the paywall opens.
        ShadowSystemClock.advanceBy(Duration.ofDays(15))
        // Fifteen days passes the 14-day trial end that the gate wrote above.
        main.pause().resume()
        // Drains started activities until it reaches the gate; if none was started, the sequence
        // ends at null and first throws.
        val refresh = generateSequence { sh.nextStartedActivity }.first { it.component?.className == AuthGateActivity::class.java.name }
        runGate(refresh)
        main.pause().resume()
        // The paywall is a VIEW intent to the web shop, and the main screen finishes behind it.
        val paywall = generateSequence { sh.nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertTrue(paywall.dataString!!.startsWith("https://shop.example/"))
        assertTrue(main.get().isFinishing)

        // The blocked-calls screen (also opened from the notification) is gated the same way.
        val missed = Robolectric.buildActivity(MissedCallsActivity::class.java).setup()
        val ms = shadowOf(missed.get())
        // Same drain as above, on the missed-calls activity's own queue of started activities.
        runGate(generateSequence { ms.nextStartedActivity }.first { it.component?.className == AuthGateActivity::class.java.name })
        missed.pause().resume()
        assertTrue(generateSequence { ms.nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }.dataString!!.startsWith("https://shop.example/"))
        assertTrue(missed.get().isFinishing)
    }
}
