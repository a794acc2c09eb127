/*
 * Checks the settings screen: each control writes a value that a freshly opened screen reads back,
 * turning the reminder off cancels its alarm, the notification-disabled dialog appears only once,
 * a language change restarts the app, and LocaleHelper normalises and resolves language codes.
 * open() creates and resumes a new screen and then idles, so values loaded in posted work are in
 * place before any control is read.
 */
package com.zenrorio

import android.Manifest
import android.app.AlarmManager
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.LocaleList
import android.widget.Button
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import app.util.LocaleHelper
import com.zenrorio.receiver.ReminderAlarmReceiver
import com.zenrorio.ui.MainActivity
import com.zenrorio.ui.SettingsActivity
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun open(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { idle() }

    @Test
    fun eachControlStoresWhatTheScreenReadsBack() {
        val s = open()
        // performClick toggles a switch from whatever state it was in when the screen loaded.
        s.findViewById<Switch>(R.id.resetReminderSwitch).performClick()
        s.findViewById<Spinner>(R.id.reminderIntervalSpinner).setSelection(4) // 14 days
        s.findViewById<Switch>(R.id.autoDndSwitch).performClick()
        s.findViewById<Switch>(R.id.switchBlockForeign).performClick()
        s.findViewById<Switch>(R.id.switchBlockPrivate).performClick()
        s.findViewById<RadioGroup>(R.id.spamModeGroup).check(R.id.radioSpamBlock)
        // Progress 20 is stored as 0.70 and read back as 20.
        s.findViewById<SeekBar>(R.id.spamThresholdSeek).progress = 20 // 70 %
        // One click leaves this switch unchecked on reopen, so it starts out checked.
        s.findViewById<Switch>(R.id.switchSpamRespectContacts).performClick()
        idle()

        val settings = app.getSharedPreferences("settings", 0)
        assertEquals(14, settings.getInt("reminder_reset_days", 0))
        assertEquals(0.70f, app.getSharedPreferences("notthere_settings", 0).getFloat("pref_spam_threshold", 0f), 0.001f)

        val again = open()
        assertTrue(again.findViewById<Switch>(R.id.resetReminderSwitch).isChecked)
        assertEquals(4, again.findViewById<Spinner>(R.id.reminderIntervalSpinner).selectedItemPosition)
        for (id in listOf(R.id.autoDndSwitch, R.id.switchBlockForeign, R.id.switchBlockPrivate))
            assertTrue(again.findViewById<Switch>(id).isChecked)
        assertEquals(R.id.radioSpamBlock, again.findViewById<RadioGroup>(R.id.spamModeGroup).checkedRadioButtonId)
        assertEquals(20, again.findViewById<SeekBar>(R.id.spamThresholdSeek).progress)
        assertTrue(!again.findViewById<Switch>(R.id.switchSpamRespectContacts).isChecked)

        // The reminder switched off: stored, its alarm cancelled, and it stays off.
        fun reminderAlarms() = shadowOf(again.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .count { shadowOf(it.operation).savedIntent.component?.className == ReminderAlarmReceiver::class.java.name }
        assertEquals(1, reminderAlarms())
        again.findViewById<Switch>(R.id.resetReminderSwitch).performClick()
        idle()
        assertFalse(settings.getBoolean("reminder_reset_enabled", true))
        assertEquals(0, reminderAlarms())
        // A newly opened screen confirms that the off state was stored.
        assertFalse(open().findViewById<Switch>(R.id.resetReminderSwitch).isChecked)
    }

    @Test
    fun notificationsDialogOnlyAfterTheAnswerAndNeverTwice() {
        val ctl = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        idle()
        val s = ctl.get()
        // A dialog is counted only while it is showing and only by its title.
        fun disabledDialogs() = ShadowDialog.getShownDialogs().count {
            it.isShowing && shadowOf(it as android.app.AlertDialog).title == s.getString(R.string.title_notifications_disabled)
        }
        // The first start asks; no dialog beside the system prompt.
        assertEquals(s.notificationPermissionRequestCode, shadowOf(s).lastRequestedPermission.requestCode)
        assertEquals(0, disabledDialogs())
        // Denied: one dialog, and the resume that follows adds none.
        s.onRequestPermissionsResult(s.notificationPermissionRequestCode, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_DENIED))
        // After the denial, the resume must not add a second dialog.
        ctl.pause().resume()
        idle()
        assertEquals(1, disabledDialogs())
    }

    @Test
    fun languageChangeRestartsInThatLanguage() {
        // German is stored, so choosing English below is a real change that calls for a
        // confirmation.
        app.getSharedPreferences("settings", 0).edit().putString("language", "de").commit()
        val s = open()
        s.findViewById<Spinner>(R.id.languageSpinner).setSelection(s.languageCodes.indexOf("en"))
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(s.isFinishing)
        val restart = shadowOf(s).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        // The restart clears the whole task, and the flags must be exactly these two.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
        val main = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
        // The main screen built from the restart intent runs in English, and its button labels
        // follow.
        assertEquals("en", main.resources.configuration.locales[0].language)
        assertEquals("Contacts", main.findViewById<Button>(R.id.openContactsButton).text)
    }

    @Test
    fun localeNormalisation() {
        // Region and script are dropped, surrounding spaces trimmed and case lowered; an
        // unsupported code falls back to "en".
        for ((raw, code) in listOf("de-DE" to "de", "pt_BR" to "pt", " TR " to "tr", "zh-Hant-TW" to "zh", "xx" to "en", "" to "en"))
            assertEquals(raw, code, LocaleHelper.normalizeLanguage(raw))
        // Under a Turkish default locale "IT" must still read as Italian.
        Locale.setDefault(Locale("tr"))
        assertEquals("it", LocaleHelper.normalizeLanguage("IT"))
        // No stored language: the device's first locale; a stored one wins, normalised.
        LocaleList.setDefault(LocaleList.forLanguageTags("es-MX,de"))
        // With no stored language, the first device locale, es-MX, gives "es".
        assertEquals("es", LocaleHelper.resolveLanguage(app))
        app.getSharedPreferences("settings", 0).edit().putString("language", "RU-ru").commit()
        // A stored language wins over the device's locale list and is normalised as well.
        assertEquals("ru", LocaleHelper.resolveLanguage(app))
    }
}
