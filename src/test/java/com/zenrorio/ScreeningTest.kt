package com.zenrorio

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.telecom.Call
import android.telecom.CallScreeningService.CallResponse
import com.zenrorio.model.Contact
import com.zenrorio.repository.CallLogCache
import com.zenrorio.repository.ContactStatusManager
import com.zenrorio.repository.MissedCallRepository
import com.zenrorio.telephony.CallScreeningServiceImpl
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

/** Incoming calls screened the way telecom does it: bind the service, hand it Call.Details, read its answer. */
@RunWith(RobolectricTestRunner::class)
class ScreeningTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun screen(number: String): CallResponse {
        val service = Robolectric.setupService(CallScreeningServiceImpl::class.java)
        val details = CallDetailsBuilder.newBuilder()
            .setCallDirection(Call.Details.DIRECTION_INCOMING)
            .setHandle(Uri.fromParts("tel", number, null))
            .build()
        service.onScreenCall(details)
        return shadowOf(service).lastRespondToCallInput.get().callResponse
    }

    @Test
    fun unavailableContactIsRejectedRecordedNotifiedAndCounted() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ContactStatusManager.init(app)
        ContactStatusManager.updateContact(Contact("Anna", "+16502530001", isUnavailable = true, wantsSms = false))

        val r = screen("+1 650-253-0001")
        assertTrue(r.disallowCall && r.rejectCall && r.silenceCall)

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
        assertEquals(1, n.number)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "com.zenrorio.BADGE_UPDATE" })

        val allowed = screen("+1 650-253-0002")
        assertFalse(allowed.disallowCall)
    }
}
