/*
 * Screens incoming calls through CallScreeningServiceImpl and checks each decision along with its
 * side effects: the call-log cache, the missed-call repository, the badge counts in badge_prefs,
 * notification 1101 on the notthere_calls channel and the app log. Each call to screen() sets up a
 * fresh service, while the repositories and preferences persist across calls within a test. The
 * switches in the settings preferences select which rules apply, and the rule order is: the global
 * "all unavailable" switch first, then spam, then the per-contact state.
 */
package com.zenrorio

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.telecom.Call
import android.telecom.TelecomManager
import android.telecom.CallScreeningService.CallResponse
import com.zenrorio.model.Contact
import com.zenrorio.repository.CallLogCache
import com.zenrorio.repository.ContactStatusManager
import com.zenrorio.repository.MissedCallRepository
import com.zenrorio.telephony.CallScreeningServiceImpl
import com.zenrorio.util.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** Incoming calls screened the way telecom does it: bind the service, hand it Call.Details, read its answer. */
@RunWith(RobolectricTestRunner::class)
class ScreeningTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Returns the response that the service passed to respondToCall for an incoming call from the
     * given number.
     */
    private fun screen(number: String, presentation: Int = TelecomManager.PRESENTATION_ALLOWED): CallResponse {
        val service = Robolectric.setupService(CallScreeningServiceImpl::class.java)
        val details = CallDetailsBuilder.newBuilder()
            .setCallDirection(Call.Details.DIRECTION_INCOMING)
            .setHandle(Uri.fromParts("tel", number, null))
            .build()
        // The presentation is written straight into the hidden field, so hidden (restricted)
        // callers can be simulated.
        ReflectionHelpers.setField(details, "mHandlePresentation", presentation)
        service.onScreenCall(details)
        return shadowOf(service).lastRespondToCallInput.get().callResponse
    }

    @Test
    fun unavailableContactIsRejectedRecordedNotifiedAndCounted() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ContactStatusManager.init(app)
        // Marked unavailable and without the SMS option, so the only effects checked are the
        // rejection and the records.
        ContactStatusManager.updateContact(Contact("Anna", "+16502530001", isUnavailable = true, wantsSms = false))

        // The formatted number, with spaces and a dash, still matches the stored +16502530001.
        val r = screen("+1 650-253-0001")
        assertTrue(r.disallowCall && r.rejectCall && r.silenceCall)

        // Both records hold the digits-only form, not the formatted number as dialled.
        assertEquals("+16502530001", CallLogCache.entries.first().phone)
        val missed = MissedCallRepository.missedCalls.last()
        assertEquals("+16502530001", missed.phoneNumber)
        assertTrue(missed.wasBlocked)
        assertEquals(1, app.getSharedPreferences("badge_prefs", Context.MODE_PRIVATE).getInt("count_blocked", 0))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val n = nm.getNotification(1101)
        assertNotNull(n)
        assertEquals("notthere_calls", n.channelId)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("notthere_calls"))
        // The notification's count matches the single blocked call.
        assertEquals(1, n.number)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "com.zenrorio.BADGE_UPDATE" })

        val allowed = screen("+1 650-253-0002")
        // A number that belongs to no contact passes.
        assertFalse(allowed.disallowCall)
    }

    private val badges get() = app.getSharedPreferences("badge_prefs", Context.MODE_PRIVATE)
    private fun settings(key: String, on: Boolean) =
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean(key, on).commit()

    @Test
    fun hiddenAndForeignNumbersFollowTheirSettings() {
        // With both switches at their defaults, hidden and foreign callers are allowed.
        assertFalse(screen("", TelecomManager.PRESENTATION_RESTRICTED).disallowCall)
        assertFalse(screen("+49 30 1234567").disallowCall)

        settings("block_private_enabled", true) // the settings screen's switches (AppSettings.setBlockPrivateEnabled / setBlockForeignEnabled)
        settings("block_foreign_enabled", true)
        assertTrue(screen("", TelecomManager.PRESENTATION_RESTRICTED).rejectCall)
        // A hidden caller is recorded under the "unknown number" display string.
        assertEquals(app.getString(R.string.unknown_number_display), CallLogCache.entries.first().phone)
        assertTrue(screen("+49 30 1234568").rejectCall)
        assertEquals("+49301234568", MissedCallRepository.missedCalls.last().phoneNumber)
        // +1 counts as domestic here, so blocking foreign numbers leaves it ringing.
        assertFalse("a domestic number stays allowed", screen("+1 650-253-0040").disallowCall)
        // Only the two rejected calls are counted.
        assertEquals(2, badges.getInt("count_blocked", 0))
    }

    @Test
    fun policyOrderGlobalFirstThenSpamThenContact() {
        ContactStatusManager.init(app)
        val past = System.currentTimeMillis() - 1_000
        ContactStatusManager.updateContact(Contact("Cleo", "+16502530050", isUnavailable = true, unavailableUntil = past))
        ContactStatusManager.updateContact(Contact("Dora", "+16502530051", isUnavailable = true, unavailableUntil = past + 3_600_000))
        // An unavailability whose unavailableUntil lies in the past no longer blocks the call.
        assertFalse("unavailable time has passed", screen("+1 650-253-0050").disallowCall)
        assertTrue("unavailable until later", screen("+1 650-253-0051").rejectCall)

        // A spam number under "silence" rings silently ...
        app.getSharedPreferences("notthere_settings", Context.MODE_PRIVATE).edit().putString("pref_spam_mode", "silence").commit()
        // In "silence" mode the call is not disallowed, so it still rings silently.
        assertFalse(screen("2222").disallowCall)
        // ... but "all unavailable" is checked first and rejects every caller, spam or not.
        settings("all_contacts_unavailable", true)
        assertTrue(screen("2223").rejectCall)
        // Even the contact whose unavailability has expired is rejected while the global switch is
        // on.
        assertTrue(screen("+1 650-253-0050").rejectCall)
    }

    @Test
    fun sameCallerWithinTenSecondsIsRecordedOnceAndBadgeCountsRemindersToo() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A pending reminder count, which the notification number adds to the blocked calls.
        AppSettings.updateBadgeCount(app, "count_reminder", 1, false) // as ReminderWorker does
        settings("block_foreign_enabled", true)
        val before = MissedCallRepository.missedCalls.size
        assertTrue(screen("+44 20 7946 0001").rejectCall)
        assertTrue("a duplicate is still rejected", screen("+44 20 7946 0001").rejectCall)
        // The repeat is rejected but not recorded again, and it is not counted.
        assertEquals(before + 1, MissedCallRepository.missedCalls.size)
        assertEquals(1, badges.getInt("count_blocked", 0))
        Thread.sleep(10_000) // the window runs on the wall clock
        screen("+44 20 7946 0001")
        assertEquals(before + 2, MissedCallRepository.missedCalls.size)
        assertEquals(2, badges.getInt("count_blocked", 0))
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1101)
        // Worked example: 2 blocked calls + 1 reminder gives a number of 3, while the text names
        // only the 2 blocked calls.
        assertEquals(3, n.number)
        assertEquals(app.getString(R.string.n_blocked_calls, 2), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun appLogAppendsAndRotates() {
        screen("+1 650-253-0060")
        val log = File(app.filesDir, "app_log.txt")
        // The log line keeps the number as dialled, spaces included.
        assertTrue(log.readText().contains("CallScreening: ALLOWED number=+1 650-253-0060"))
        // 256 KiB of padding is enough to make the next write rotate the log.
        log.appendText("x".repeat(256 * 1024))
        screen("+1 650-253-0061")
        val backup = File(app.filesDir, "app_log.txt.1")
        assertTrue(backup.readText().contains("ALLOWED number=+1 650-253-0060"))
        // After rotation the current log starts afresh with only the new entry, and the older
        // lines live in app_log.txt.1.
        assertFalse(log.readText().contains("0060"))
        assertTrue(log.readText().contains("ALLOWED number=+1 650-253-0061"))
    }
}
