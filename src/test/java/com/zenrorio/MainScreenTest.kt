/*
 * Drives the main screen under Robolectric through button navigation, the missed-call badge, the
 * first-run onboarding chain, the reminder dialog and the permission-denied paths. Every scenario
 * begins with start(), because the first creation of the screen always launches the auth gate
 * before anything else. The helpers idle the main looper after each click, so dialogs, broadcasts
 * and started activities posted by a handler exist before they are asserted. Onboarding runs in a
 * fixed order: the role prompt, then consent, then the 3001 permission batch, and only then the
 * 2001 notification request.
 */
package com.zenrorio

import android.Manifest
import android.app.Dialog
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zenrorio.play.AuthGateActivity
import com.zenrorio.ui.ContactListActivity
import com.zenrorio.ui.MainActivity
import com.zenrorio.ui.MissedCallsActivity
import com.zenrorio.ui.UnavailableContactsActivity
import com.zenrorio.util.AppSettings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Robolectric's application for this test, which is the context all preferences, broadcasts
     * and permission grants go through.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Runs every task queued on the main looper, so work the screen posts happens before the next
     * assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A first start: the auth gate comes up on top and goes away again, and the main screen resumes. */
    private fun start(): ActivityController<MainActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // nextStartedActivity pops the queue, so this checks that the auth gate was the first
        // activity started and also clears it for later next() calls.
        assertEquals(AuthGateActivity::class.java.name, shadowOf(main.get()).nextStartedActivity.component!!.className)
        // The pause/resume pair is what the screen sees when the gate on top of it closes.
        return main.pause().resume()
    }

    /**
     * The dialog most recently shown; the cast fails if that dialog is not an AppCompat
     * AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Clicks the button and then idles, so the next dialog or started activity posted by the
     * handler is in place for the caller.
     */
    private fun click(d: AlertDialog, which: Int) { d.getButton(which).performClick(); idle() }
    /**
     * Returns null when nothing was started; each call pops one intent, so successive calls see
     * successive launches.
     */
    private fun next(main: MainActivity) = shadowOf(main).nextStartedActivity?.component?.className

    @Test
    fun buttonsOpenTheListsAndBadgeFollowsBroadcast() {
        val main = start().get()
        main.findViewById<Button>(R.id.openContactsButton).performClick()
        assertEquals(ContactListActivity::class.java.name, next(main))
        main.findViewById<Button>(R.id.unavailableContactsButton).performClick()
        assertEquals(UnavailableContactsActivity::class.java.name, next(main))
        main.findViewById<Button>(R.id.missedCallsButton).performClick()
        assertEquals(MissedCallsActivity::class.java.name, next(main))

        val badge = main.findViewById<TextView>(R.id.missedCallBadge)
        assertEquals(View.GONE, badge.visibility)
        // Only the stored count changes here; the broadcast below carries no extras, so the "3"
        // the badge shows has to be read back from the stored value.
        AppSettings.updateBadgeCount(app, "count_blocked", 3, false)
        // setPackage limits delivery to this app's own receivers.
        app.sendBroadcast(Intent("com.zenrorio.BADGE_UPDATE").setPackage(app.packageName))
        idle()
        assertEquals(View.VISIBLE, badge.visibility)
        assertEquals("3", badge.text.toString())
    }

    @Test
    fun onboardingRolePromptConsentAndPermissions() {
        val roles = shadowOf(app.getSystemService(RoleManager::class.java))
        // With the call-screening role available but not held, the screen offers the role prompt,
        // which dialog() picks up below.
        roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        val ctl = start()
        val main = ctl.get()

        // Call-screening prompt → the system role request; the user grants it.
        click(dialog(), Dialog.BUTTON_POSITIVE)
        // The role request is started for a result, and the result is fed back through
        // receiveResult.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals("android.app.role.action.REQUEST_ROLE", request.intent.action)
        // The role is marked held before the result arrives, so a check made while the result is
        // handled finds it granted.
        roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        shadowOf(main).receiveResult(request.intent, android.app.Activity.RESULT_OK, null)
        idle()
        // The grant is persisted as a sticky flag in onboarding_prefs.
        assertTrue(app.getSharedPreferences("onboarding_prefs", 0).getBoolean("callrole_granted_sticky", false))

        // Nothing asked yet: the consent dialog comes first; continue only with both boxes.
        val consent = dialog()
        val ok = consent.getButton(Dialog.BUTTON_POSITIVE)
        val costs = consent.findViewById<CheckBox>(R.id.checkboxCosts)!!
        val terms = consent.findViewById<CheckBox>(R.id.checkboxTerms)!!
        // OK follows both boxes: unchecked/unchecked, checked/unchecked and unchecked/checked all
        // leave it disabled, and only checked/checked enables it.
        assertFalse(ok.isEnabled)
        costs.isChecked = true
        assertFalse(ok.isEnabled)
        terms.isChecked = true
        assertTrue(ok.isEnabled)
        costs.isChecked = false
        assertFalse(ok.isEnabled)
        costs.isChecked = true
        click(consent, Dialog.BUTTON_POSITIVE)
        assertFalse(consent.isShowing)
        val settings = app.getSharedPreferences("settings", 0)
        assertTrue(settings.getBoolean("consent_costs_accepted", false) && settings.getBoolean("consent_terms_accepted", false))
        // Besides the two acceptances, the consent version 1 is stored.
        assertEquals(1, settings.getInt("consent_version", 0))

        // The missing permissions are asked for; notifications wait for that answer.
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(3001, asked.requestCode)
        // One batch under code 3001, in this order: SMS, contacts, phone state.
        assertArrayEquals(arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE), asked.requestedPermissions)
        ctl.pause().resume()
        // A resume while the batch is still unanswered leaves 3001 as the last request, so the
        // 2001 notification request waits for the answer.
        assertEquals(3001, shadowOf(main).lastRequestedPermission.requestCode)

        // SMS refused for good: the blocked dialog, again on the next resume; it leads to the app's settings page.
        val (granted, denied) = PackageManager.PERMISSION_GRANTED to PackageManager.PERMISSION_DENIED
        // The shadow's grants must agree with the result array, because later resumes check the
        // real permission state.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE)
        // Results line up by index with requestedPermissions, so only SEND_SMS is denied here.
        main.onRequestPermissionsResult(3001, asked.requestedPermissions, intArrayOf(denied, granted, granted))
        idle()
        // The negative button only dismisses the blocked dialog; the resume below brings it back.
        click(dialog(), Dialog.BUTTON_NEGATIVE)
        ctl.pause().resume()
        idle()
        click(dialog(), Dialog.BUTTON_POSITIVE)
        // Advances the main looper's clock by 200 ms so that delayed posts run before the settings
        // intent is checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).nextStartedActivity.action)

        // Back with SMS allowed: nothing else is missing, so notifications are asked for.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        ctl.pause().resume()
        idle()
        // With all three batch permissions granted, the resume moves on to the notification
        // request, code 2001.
        assertEquals(2001, shadowOf(main).lastRequestedPermission.requestCode)
    }

    @Test
    fun badgeReminderYesOpensListLaterOnlyReplans() {
        // Reminder enabled with a 3-day interval, which is the interval the anchor is re-planned
        // with on either answer.
        app.getSharedPreferences("settings", 0).edit().putBoolean("reminder_reset_enabled", true).putInt("reminder_reset_days", 3).commit()
        // The JSON file whose nextTriggerAt is the reminder series' anchor.
        val anchor = java.io.File(app.filesDir, "reminder/next_trigger.json")
        val ctl = start()
        val main = ctl.get()
        for (answer in listOf(Dialog.BUTTON_POSITIVE, Dialog.BUTTON_NEGATIVE)) {
            // The reminder worker's state (anchor re-planned from now on either answer), then the user taps the reminder notification.
            app.getSharedPreferences("reminder", 0).edit().putBoolean("badge_active", true).putLong("badge_token", answer.toLong()).commit()
            // Drains every queued launch so that next(main) afterwards sees only what this answer
            // starts.
            while (shadowOf(main).nextStartedActivity != null) Unit
            // With the anchor deleted, reading it later proves that this answer rewrote it.
            anchor.delete()
            // Delivers the intent to the existing screen, as tapping the reminder notification
            // does.
            ctl.newIntent(Intent(app, MainActivity::class.java))
            val d = dialog()
            assertTrue(d.isShowing)
            click(d, answer)
            val expected = if (answer == Dialog.BUTTON_POSITIVE) UnavailableContactsActivity::class.java.name else null
            // Only "yes" opens the unavailable list; "later" starts nothing.
            assertEquals(expected, next(main))
            val at = org.json.JSONObject(anchor.readText()).getLong("nextTriggerAt")
            // Converts the millisecond gap into days: about 259,200,000 ms gives 3.0, and the
            // 0.01-day tolerance is about 14 minutes.
            assertEquals(3.0, (at - System.currentTimeMillis()) / 86_400_000.0, 0.01)
        }
        // The default of true means this passes only if badge_active was written as false.
        assertFalse(app.getSharedPreferences("reminder", 0).getBoolean("badge_active", true))
    }

    @Test
    fun deniedPermissionsLeadToTheirDialogsAndSettings() {
        val main = start().get()
        val denied = PackageManager.PERMISSION_DENIED
        // Contacts refused for good: a toast and the app's settings page. SMS refused: the blocked dialog.
        main.onRequestPermissionsResult(3001, arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS), intArrayOf(denied))
        idle()
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast(main.getString(R.string.contact_permission_denied)))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).nextStartedActivity.action)
        // The SMS-blocked dialog is kept in a field on the activity, so it can be checked
        // directly.
        assertTrue(main.smsPermissionDialog!!.isShowing)
        // Notifications refused without a rationale: remembered, and the "to settings" dialog opens them.
        main.onRequestPermissionsResult(2001, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(denied))
        idle()
        // The permanent denial is remembered in onboarding_prefs, and the settings dialog is
        // offered.
        assertTrue(app.getSharedPreferences("onboarding_prefs", 0).getBoolean("notif_denied_forever", false))
        click(dialog(), Dialog.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).nextStartedActivity.action)
    }
}
