/*
 * Tests the screen of unavailable contacts under Robolectric: its list, search and reset-all, how
 * it agrees with what the contact list and ContactStatusManager store, and that a reset lets the
 * call screening service put calls through again. Loading, searching and resetting finish in their
 * own time, so each test polls with waitFor until the views show the expected state before
 * asserting. The last test feeds permission answers back to the activity by hand.
 */
package com.zenrorio

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.net.Uri
import android.telecom.Call
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.SearchView
import com.zenrorio.model.Contact
import com.zenrorio.repository.ContactStatusManager
import com.zenrorio.telephony.CallScreeningServiceImpl
import com.zenrorio.ui.ContactListActivity
import com.zenrorio.ui.UnavailableContactsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UnavailableContactsTest {
    @Test
    fun listsUnavailableContactsSearchesAndResetsAllToAvailable() {
        val app = setUpPhoneContacts()
        // As the contact list leaves them: three contacts unavailable, one of them until a time.
        val marked = listOf("Émile" to "+4915110000002", "anna" to "+4915110000003", "Bernd" to "+4915110000004")
        // Bernd is unavailable until one hour from now (3 600 000 ms); the other two have no end
        // time.
        marked.forEach { (name, phone) ->
            ContactStatusManager.updateContact(Contact(name, phone, customMessage = "Später", isUnavailable = true,
                unavailableUntil = if (name == "Bernd") System.currentTimeMillis() + 3_600_000 else null))
        }
        val activity = Robolectric.buildActivity(UnavailableContactsActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.unavailableListView)
        val spinner = activity.findViewById<View>(R.id.loadingSpinner)
        // Three rows alone are not enough: the spinner must also be gone, so the load has finished
        // rather than just started.
        waitFor("unavailable contacts") { list.adapter.count == 3 && spinner.visibility == View.GONE }
        // Lowercase "anna" comes before "Bernd", so the order is not by plain character codes,
        // where uppercase letters come first.
        assertEquals(listOf("anna", "Bernd", "Émile"), rowNames(list))

        val search = activity.findViewById<SearchView>(R.id.unavailableSearchView)
        // The upper-case "BER" still finds "Bernd", so search ignores case.
        search.setQuery("BER", false)
        waitFor("search") { list.adapter.count == 1 }
        assertEquals(listOf("Bernd"), rowNames(list))
        search.setQuery("", false)
        waitFor("search cleared") { list.adapter.count == 3 }

        val reset = activity.findViewById<Button>(R.id.resetAllButton)
        reset.performClick()
        // The button is disabled and the spinner shown at once, before the reset has finished.
        assertFalse(reset.isEnabled)
        assertEquals(View.VISIBLE, spinner.visibility)
        waitFor("reset") { reset.isEnabled && spinner.visibility == View.GONE && list.adapter.count == 0 }
        val prefs = app.getSharedPreferences("contact_prefs", 0)
        marked.forEach { (_, phone) ->
            assertFalse(prefs.getBoolean("status_$phone", true))
            // Bernd's end time is cleared along with the messages.
            assertFalse(prefs.contains("until_$phone") || prefs.contains("customMessage_$phone"))
        }
        for (file in listOf("unreachable", "settings")) {
            // Comparing with an empty set rather than null means the key is kept and written empty
            // in both files.
            assertEquals(emptySet<String>(), app.getSharedPreferences(file, 0).getStringSet("unreachable_set", null))
        }
        val actions = shadowOf(app).broadcastIntents.map { it.action }
        assertTrue(actions.containsAll(listOf("com.zenrorio.CONTACTS_CHANGED", "com.zenrorio.BADGE_UPDATE")))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyView).visibility)
    }

    /**
     * Screens a call with no creation time set and reports whether it was not disallowed.
     */
    private fun callAllowed(number: String): Boolean {
        val service = Robolectric.setupService(CallScreeningServiceImpl::class.java)
        service.onScreenCall(CallDetailsBuilder.newBuilder().setCallDirection(Call.Details.DIRECTION_INCOMING)
            .setHandle(Uri.fromParts("tel", number, null)).build())
        return !shadowOf(service).lastRespondToCallInput.get().callResponse.disallowCall
    }

    @Test
    fun allMarkedUnavailableInTheContactListShowHereAndTheirResetLetsCallsThrough() {
        val app = setUpPhoneContacts()
        val settings = app.getSharedPreferences("settings", 0)
        // Auto DND is switched on and policy access granted, so the reset can be checked to leave
        // the interruption filter at ALL.
        settings.edit().putBoolean("auto_dnd_enabled", true).commit()
        val nm = app.getSystemService(NotificationManager::class.java)
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        // "Alle nicht erreichbar" with the standard text, in the contact list.
        val contacts = Robolectric.buildActivity(ContactListActivity::class.java).setup().get()
        waitFor("contact list") { contacts.hasLoadedContacts && contacts.allContacts.size == FakeContactsProvider.rows.size }
        contacts.findViewById<Button>(R.id.toggleAllButton).performClick()
        // Picks the first entry of the dialog, then confirms with the positive button on the next
        // line.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("all unavailable") { !contacts.toggleInProgress }
        assertFalse(callAllowed("+4915110000003"))

        val activity = Robolectric.buildActivity(UnavailableContactsActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.unavailableListView)
        // Every provider row must show up as unavailable.
        waitFor("all listed") { list.adapter.count == FakeContactsProvider.rows.size }
        val reset = activity.findViewById<Button>(R.id.resetAllButton)
        reset.performClick()
        waitFor("reset") { reset.isEnabled && list.adapter.count == 0 }
        // The default is true, so false is a value the reset wrote.
        assertFalse(settings.getBoolean("all_contacts_unavailable", true))
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.currentInterruptionFilter)
        assertTrue(callAllowed("+4915110000003"))
    }

    @Test
    fun withoutContactsPermissionBothScreensSaySo() {
        val app = setUpPhoneContacts(grant = false)
        val contacts = Robolectric.buildActivity(ContactListActivity::class.java).setup().get()
        // Without READ_CONTACTS the list still finishes loading, empty, and a toast explains why.
        waitFor("contact list loaded") { contacts.hasLoadedContacts }
        assertEquals(app.getString(R.string.contacts_permission_required), ShadowToast.getTextOfLatestToast())
        assertEquals(0, contacts.findViewById<ListView>(R.id.contactListView).adapter.count)

        // The unavailable list asks for READ_CONTACTS and hands the answer to reloadContacts / onPermissionDenied.
        val activity = Robolectric.buildActivity(UnavailableContactsActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), request.requestedPermissions.toList())
        // The shadow records the request instead of answering it, so the result is passed to the
        // activity by hand.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.contact_permission_denied), ShadowToast.getTextOfLatestToast())

        // Saved before the second screen opens, so after the grant its list must hold exactly this
        // one contact.
        ContactStatusManager.saveContact(Contact("anna", "+4915110000003", isUnavailable = true))
        val again = Robolectric.buildActivity(UnavailableContactsActivity::class.java).setup().get()
        val req = shadowOf(again).lastRequestedPermission
        // Granted first, so the reload triggered by the answer can read contacts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        again.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val list = again.findViewById<ListView>(R.id.unavailableListView)
        waitFor("granted list") { list.adapter.count == 1 }
    }
}
