/*
 * Drives CallScreeningServiceImpl with built incoming Call.Details and checks what each screening
 * leaves behind: the CallResponse flags, the blocked counter, MissedCallRepository entries, SMS
 * work in WorkManager and the last text the shadow SmsManager sent. Settings go into
 * SharedPreferences with commit() just before a screening, and every screening sets up a fresh
 * service, so each one reads the state the test left at that point. SMS work is found by a unique
 * name built from the caller's E.164 number and the call's creation time, which details() pins.
 */
package com.zenrorio

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.telecom.Call
import android.telecom.CallScreeningService.CallResponse
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.widget.Button
import android.widget.SeekBar
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.zenrorio.model.Contact
import com.zenrorio.repository.ContactStatusManager
import com.zenrorio.repository.MissedCallRepository
import com.zenrorio.telephony.CallScreeningServiceImpl
import com.zenrorio.ui.ContactListActivity
import com.zenrorio.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.shadows.ShadowServiceManager
import com.android.internal.telephony.ISms
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class SpamAndSmsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun phoneThatCanText() {
        bindWorkManager(app)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setIsSmsCapable(true)
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.POST_NOTIFICATIONS)
        // The SMS service of a phone with one SIM (subscription 1); Robolectric registers none.
        val binder = Binder()
        // Every ISms method is answered by its return type alone, whatever its name or arguments:
        // IBinder gives the one Binder above, int gives 1, boolean gives false, and every other
        // type, void and objects included, gives null.
        val isms = Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, m, _ ->
            when (m.returnType) { IBinder::class.java -> binder; Int::class.javaPrimitiveType -> 1; Boolean::class.javaPrimitiveType -> false; else -> null }
        } as ISms
        ShadowServiceManager.addBinderService("isms", ISms::class.java, isms)
    }

    /**
     * The handle carries the number exactly as given, spaces, dashes and the empty string
     * included, so any normalising is left to the service.
     */
    private fun details(number: String, callTs: Long = System.currentTimeMillis()): Call.Details {
        val d = CallDetailsBuilder.newBuilder()
            .setCallDirection(Call.Details.DIRECTION_INCOMING)
            .setHandle(Uri.fromParts("tel", number, null))
            .build()
        // The creation time is written into the private field so a test can choose it; the same
        // value then names the SMS work, as queued() shows.
        ReflectionHelpers.setField(d, "mCreationTimeMillis", callTs)
        return d
    }

    /**
     * A new service is set up for every call, so no state stays in a service object between
     * screenings; get() throws when the service never responded, which fails the test.
     */
    private fun screen(d: Call.Details): CallResponse {
        val service = Robolectric.setupService(CallScreeningServiceImpl::class.java)
        service.onScreenCall(d)
        return shadowOf(service).lastRespondToCallInput.get().callResponse
    }

    /**
     * Looks up unique work named "sms_<e164>_<ts>", for example "sms_+16502530011_" followed by
     * the call's milliseconds; get() blocks on the future, and an empty list means nothing was
     * queued under that name.
     */
    private fun queued(e164: String, ts: Long) = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sms_${e164}_$ts").get()

    /** Waits for the SMS work queued for this call (other than [before]) to finish on WorkManager's own threads. */
    private fun smsRun(e164: String, ts: Long, before: WorkInfo? = null): WorkInfo {
        // At most 200 rounds of 50 ms, about ten seconds: each round first drains the main looper,
        // then takes the first WorkInfo whose id differs from before's (with before null, simply
        // the first), and returns it in any finished state, so FAILED or CANCELLED come back too
        // and the caller checks for SUCCEEDED.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            val run = queued(e164, ts).firstOrNull { it.id != before?.id }
            if (run != null && run.state.isFinished) return run
            Thread.sleep(50)
        }
        error("SMS work did not finish")
    }

    /**
     * commit() writes synchronously, so the very next screening sees mode, threshold and the
     * respect-contacts switch; the threshold defaults to 0.85.
     */
    private fun spamSettings(mode: String, threshold: Float = 0.85f, respectContacts: Boolean = true) =
        app.getSharedPreferences("notthere_settings", Context.MODE_PRIVATE).edit().putString("pref_spam_mode", mode)
            .putFloat("pref_spam_threshold", threshold).putBoolean("pref_spam_respect_contacts", respectContacts).commit()

    private fun blockedCount() = app.getSharedPreferences("badge_prefs", Context.MODE_PRIVATE).getInt("count_blocked", 0)

    @Test
    fun spamNumberOverThresholdIsSilencedOrBlockedPerMode() {
        // "1111": not a valid number (0.55), few distinct digits (0.25), too short (0.15) = 0.95
        spamSettings("silence")
        val silenced = screen(details("1111"))
        assertFalse(silenced.disallowCall)
        assertTrue(silenced.silenceCall)
        assertEquals(0, blockedCount())

        // In "block" mode the same number is disallowed, rejected and silenced, and the counter
        // goes from 0 to 1.
        spamSettings("block")
        val blocked = screen(details("1111"))
        assertTrue(blocked.disallowCall && blocked.rejectCall && blocked.silenceCall)
        assertEquals(1, blockedCount())
        // The dialled "1111" is logged as "+11111", with a +1 prefix added.
        assertEquals("+11111", MissedCallRepository.missedCalls.last().phoneNumber)

        // An ordinary number stays far below the threshold.
        assertFalse(screen(details("+1 650-253-0020")).disallowCall)

        // A switch over a forced spam mode finds each mode's own case.
        val forced = com.zenrorio.telephony.SwitchMaps.FORCED_SPAM_MODE_CASES
        // Each ForcedSpamMode value, looked up by its ordinal, must give 1, 2 and 3 in declaration
        // order, which also pins the enum to exactly three values.
        assertEquals(listOf(1, 2, 3), com.zenrorio.util.DebugPrefs.ForcedSpamMode.values().map { forced[it.ordinal] })
    }

    @Test
    fun spamThresholdModeOffAndKnownContacts() {
        // The threshold check is inclusive: the same number scored 0.95 passes at 0.99 and is
        // blocked at exactly 0.95.
        spamSettings("block", threshold = 0.99f)
        assertFalse("0.95 is under 0.99", screen(details("1112")).disallowCall)
        spamSettings("block", threshold = 0.95f)
        assertTrue("0.95 reaches 0.95", screen(details("1112")).disallowCall)
        // 80 % on the settings' seek bar: "11111111" (invalid 0.55, six equal digits 0.25) scores 0.80 and reaches it.
        Robolectric.buildActivity(SettingsActivity::class.java).setup().get().findViewById<SeekBar>(R.id.spamThresholdSeek).progress = 30
        // The stored threshold was 0.95 until the seek bar moved, so blocking a 0.80 score only
        // passes if setting the progress wrote a threshold of at most 0.80 that screening reads.
        assertTrue("0.80 reaches 80 %", screen(details("11111111")).disallowCall)
        spamSettings("off", threshold = 0.5f)
        assertFalse(screen(details("1113")).disallowCall)

        // A contact from the address book is not scored while "respect contacts" is on.
        ContactStatusManager.init(app)
        // The contact is stored as "+11114" while the call comes in as "1114", so the match relies
        // on the same +1 prefixing seen with "+11111".
        ContactStatusManager.upsertContact(Contact("Pförtner", "+11114"))
        spamSettings("block", respectContacts = true)
        assertFalse(screen(details("1114")).disallowCall)
        spamSettings("block", respectContacts = false)
        assertTrue(screen(details("1114")).disallowCall)
        // Any other number that parses is not a contact, so it is still scored.
        assertTrue(screen(details("1115")).disallowCall)
    }

    @Test
    fun blockedCallWithMessageTextsTheCallerOncePerCall() {
        ContactStatusManager.init(app)
        ContactStatusManager.updateContact(
            Contact("Ben", "+16502530011", isUnavailable = true, customMessage = "Bin im Urlaub", wantsSms = true)
        )
        val ts = System.currentTimeMillis() - 3_000
        val call = details("+1 650-253-0011", ts)
        // The formatted "+1 650-253-0011" has to be matched to Ben's "+16502530011", both for the
        // rejection and for the work name used below.
        assertTrue(screen(call).rejectCall)

        val first = smsRun("+16502530011", ts)
        assertEquals(WorkInfo.State.SUCCEEDED, first.state)
        val sms = shadowOf(app.getSystemService(SmsManager::class.java))
        val sent = sms.lastSentMultipartTextMessageParams
        assertEquals("+16502530011", sent.destinationAddress)
        assertEquals("Bin im Urlaub", sent.parts.joinToString(""))
        assertTrue(MissedCallRepository.missedCalls.last { it.phoneNumber == "+16502530011" }.autoSmsSent)

        // The same call screened again queues the worker again; the registry keeps it to one SMS.
        sms.clearLastSentMultipartTextMessageParams()
        screen(call)
        // Passing first makes smsRun skip the earlier run and wait for the new one, which must
        // still succeed even though it sends nothing.
        assertEquals(WorkInfo.State.SUCCEEDED, smsRun("+16502530011", ts, first).state)
        assertNull(sms.lastSentMultipartTextMessageParams)
    }

    @Test
    fun smsOnlyForEligibleCallersWhoWantOne() {
        val ts = System.currentTimeMillis() - 2_000
        ContactStatusManager.init(app)
        // wantsSms is true exactly when a message is given, so a null message makes a contact who
        // wants no text.
        fun away(phone: String, message: String?) = ContactStatusManager.updateContact(
            Contact("X", phone, isUnavailable = true, customMessage = message, wantsSms = message != null))
        away("+16502530031", null) // the "NO_SMS" choice stores no message and wantsSms = false
        away("+18002530032", "Später") // toll-free: never texted
        assertTrue(screen(details("+16502530031", ts)).rejectCall)
        assertTrue(screen(details("+18002530032", ts)).rejectCall)

        // "All unavailable" with a message: hidden callers are rejected without an SMS, others get it.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("all_contacts_unavailable", true)
            .putBoolean("global_sms_enabled", true).putString("global_custom_message", "Bin weg").commit()
        assertTrue(screen(details("", ts)).rejectCall)
        // This number has no contact of its own, so what it receives is the global message.
        assertTrue(screen(details("+1 650-253-0033", ts)).rejectCall)
        assertEquals(WorkInfo.State.SUCCEEDED, smsRun("+16502530033", ts).state)
        assertEquals("Bin weg", shadowOf(app.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams.parts.joinToString(""))
        // The two earlier callers were screened before the global switch was on and still have no
        // work under their names.
        assertTrue(queued("+16502530031", ts).isEmpty())
        assertTrue(queued("+18002530032", ts).isEmpty())

        // "Alle wieder erreichbar" turns the global SMS switch off; a contact's own text still goes out.
        val contactList = Robolectric.buildActivity(ContactListActivity::class.java).setup().get()
        waitFor("contact list") { contactList.hasLoadedContacts }
        contactList.findViewById<Button>(R.id.toggleAllButton).performClick()
        waitFor("all available") { !contactList.toggleInProgress }
        // The default passed here is true, so false can only come from a value the toggle wrote.
        assertFalse(app.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("global_sms_enabled", true))
        away("+16502530034", "Im Kino")
        assertTrue(screen(details("+1 650-253-0034", ts)).rejectCall)
        assertEquals(WorkInfo.State.SUCCEEDED, smsRun("+16502530034", ts).state)
        assertEquals("Im Kino", shadowOf(app.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams.parts.joinToString(""))
    }
}
