/*
 * Feeds a fixed list of thirty phone contacts through a registered content provider and drives
 * ContactListActivity as a user would. It covers sorting, search, the alphabet sidebar, marking
 * one contact or everyone unavailable with or without SMS, timed periods and Do Not Disturb.
 * setUpPhoneContacts prepares each test by registering the provider, granting contact access and
 * emptying ContactStatusManager's static state. open waits until the list holds and shows all
 * rows, and results are read back from the contact_prefs, settings and unreachable preferences and
 * from broadcast actions.
 */
package com.zenrorio

import android.Manifest
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import com.zenrorio.repository.ContactStatusManager
import com.zenrorio.ui.AlphabetSidebarView
import com.zenrorio.ui.ContactListActivity
import java.time.Duration
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The phone's contacts as the provider returns them, one phone row each. */
class FakeContactsProvider : ContentProvider() {
    /**
     * Thirty rows: two single names, Meyer 01 to Meyer 26, then two more; each Meyer number ends
     * in the same two digits as its name.
     */
    companion object {
        // In the provider's own order (display_name COLLATE NOCASE): "Émile" after "Zoe".
        val rows = listOf("anna" to "+4915110000003", "Bernd" to "+4915110000004") +
            (1..26).map { "Meyer %02d".format(it) to "+49151200000%02d".format(it) } +
            listOf("Zoe" to "+4915110000001", "Émile" to "+4915110000002")
    }
    override fun onCreate() = true
    /**
     * Selection, arguments and sort order are ignored, so any filtering or ordering in the list
     * comes from the app.
     */
    override fun query(uri: Uri, projection: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor {
        // A null projection gets the id, name and number columns.
        val cols = projection ?: arrayOf(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER)
        val cursor = MatrixCursor(cols)
        // Only Phone URIs get rows; any other URI returns an empty cursor with the same columns.
        // Ids run from 1 to 30 by position, and any column other than the three known ones is
        // null.
        if (uri.toString().startsWith(Phone.CONTENT_URI.toString())) rows.forEachIndexed { i, (name, number) ->
            cursor.addRow(cols.map { when (it) { Phone.CONTACT_ID -> i + 1L; Phone.DISPLAY_NAME -> name; Phone.NUMBER -> number; else -> null } })
        }
        return cursor
    }
    /**
     * Writes are accepted and change nothing.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** The phone's contacts and READ_CONTACTS, and ContactStatusManager's memory as a fresh process has it. */
fun setUpPhoneContacts(grant: Boolean = true): android.app.Application {
    val app = RuntimeEnvironment.getApplication()
    if (grant) shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
    // Registered under the real contacts authority so the app's ContactsContract queries reach
    // this provider.
    Robolectric.setupContentProvider(FakeContactsProvider::class.java, ContactsContract.AUTHORITY)
    // The singleton outlives Robolectric's per-test application; a new process starts it empty.
    val cls = ContactStatusManager::class.java
    (cls.getDeclaredField("contacts").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
    (cls.getDeclaredField("phoneIndex").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    // The fields are read by reflection as private statics, so renaming contacts, phoneIndex or
    // contactsLoaded in ContactStatusManager makes every test fail with NoSuchFieldException.
    cls.getDeclaredField("contactsLoaded").apply { isAccessible = true }.setBoolean(null, false)
    return app
}

fun waitFor(what: String, cond: () -> Boolean) {
    // A ten-second wall-clock deadline.
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        // Each round also moves the emulated clock 20 ms, so delayed posts such as timers come
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (cond()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out waiting for $what")
}

/**
 * Reads the adapter rather than the views, so rows scrolled off screen count; each item must be a
 * Contact or the cast throws.
 */
fun rowNames(list: ListView) = (0 until list.adapter.count).map { (list.adapter.getItem(it) as com.zenrorio.model.Contact).name }

@RunWith(RobolectricTestRunner::class)
class ContactListTest {
    private lateinit var app: android.app.Application
    private val contactPrefs get() = app.getSharedPreferences("contact_prefs", 0)
    private val settings get() = app.getSharedPreferences("settings", 0)

    @Before
    fun setUp() {
        app = setUpPhoneContacts()
    }

    /**
     * Waits first for all 30 rows in the adapter, then for the ListView to lay out its first child
     * showing the first sorted name.
     */
    private fun open(): ContactListActivity {
        val activity = Robolectric.buildActivity(ContactListActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.contactListView)
        waitFor("contacts") { activity.hasLoadedContacts && list.adapter.count == FakeContactsProvider.rows.size }
        waitFor("rows") { list.childCount > 0 && list.getChildAt(0).findViewById<TextView>(R.id.contactNameTextView).text == "anna" }
        return activity
    }

    /**
     * Searches only attached child views, so the name must be on screen; otherwise first throws.
     */
    private fun row(activity: ContactListActivity, name: String): View {
        val list = activity.findViewById<ListView>(R.id.contactListView)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.contactNameTextView).text == name }
    }

    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Idles after the click so the button's handler, and anything it posts, has run before the
     * caller reads state.
     */
    private fun ok(dialog: AlertDialog = latestAlert()) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The date dialog must be confirmed before the time dialog appears; the pickers take no
     * seconds, so callers zero them to compare stored times exactly.
     */
    private fun pickDateTime(at: Calendar) {
        val date = ShadowDialog.getLatestDialog() as DatePickerDialog
        date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH))
        ok(date)
        val time = ShadowDialog.getLatestDialog() as TimePickerDialog
        time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE))
        ok(time)
    }

    /**
     * A missing key reads as reachable.
     */
    private fun status(phone: String) = contactPrefs.getBoolean("status_$phone", false)

    @Test
    fun contactsLoadSortedSearchAndSidebarLetter() {
        val activity = open()
        val list = activity.findViewById<ListView>(R.id.contactListView)
        // German collation: case and accents do not push "anna" and "Émile" behind "Zoe".
        assertEquals(listOf("anna", "Bernd", "Émile", "Meyer 01"), rowNames(list).take(4))
        // Zoe sorts last although the provider returns Émile after it.
        assertEquals("Zoe", rowNames(list).last())

        val search = activity.findViewById<SearchView>(R.id.searchView)
        // Two queries without idling in between: only the last one may decide the result.
        search.setQuery("mey", false)
        search.setQuery("zo", false)
        waitFor("search") { list.adapter.count == 1 }
        assertEquals(listOf("Zoe"), rowNames(list))
        // Clearing the query must bring back all 30 rows.
        search.setQuery("", false)
        waitFor("search cleared") { list.adapter.count == FakeContactsProvider.rows.size }

        val sidebar = activity.findViewById<AlphabetSidebarView>(R.id.alphabetSidebar)
        // Drawn once into a bitmap of the view's size before it is touched.
        sidebar.draw(Canvas(Bitmap.createBitmap(sidebar.width, sidebar.height, Bitmap.Config.ARGB_8888)))
        // Middle of the Z cell: paddingTop + itemHeight × (index + 0.5); for example, index 2 with
        // height 40 gives paddingTop + 100.
        val y = sidebar.paddingTop + sidebar.itemHeight * (sidebar.letters.indexOf("Z") + 0.5f)
        sidebar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5f, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Z", activity.findViewById<TextView>(R.id.overlayLetter).text)
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.overlayLetter).visibility)
        // Index 29, the last row: Zoe is the only Z name, since Émile files under E.
        assertEquals(FakeContactsProvider.rows.size - 1, list.selectedItemPosition)
    }
    @Test
    fun oneContactUnavailableWithEachSmsChoiceThenReachable() {
        val activity = open()
        val sig = app.getString(R.string.sms_signature)
        val standard = app.getString(R.string.standard_sms_message)
        val (anna, bernd, emile) = listOf("+4915110000003", "+4915110000004", "+4915110000002")
        // Now, with the standard text: the confirm dialog shows it with the signature.
        row(activity, "anna").findViewById<Button>(R.id.unavailableButton).performClick()
        // Item 0 picks the standard text.
        shadowOf(latestAlert()).clickOnItem(0)
        assertEquals("$standard\n\n$sig", shadowOf(latestAlert()).message)
        ok()
        assertTrue(status(anna))
        assertEquals("$standard\n\n$sig", contactPrefs.getString("customMessage_$anna", null))
        // Marked unavailable from now, so no until key is written.
        assertFalse(contactPrefs.contains("until_$anna"))
        // Until tomorrow, with a custom text.
        val until = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        row(activity, "Bernd").findViewById<Button>(R.id.setTimeButton).performClick()
        pickDateTime(until)
        // Item 1 asks for a custom text, typed into the next dialog's EditText.
        shadowOf(latestAlert()).clickOnItem(1)
        (shadowOf(latestAlert()).view as EditText).setText(" Im Urlaub ")
        ok()
        assertTrue(status(bernd))
        assertEquals(until.timeInMillis, contactPrefs.getLong("until_$bernd", 0))
        // The typed text is trimmed before the blank line and signature are added.
        assertEquals("Im Urlaub\n\n$sig", contactPrefs.getString("customMessage_$bernd", null))
        assertTrue(contactPrefs.getBoolean("wantsSms_$bernd", false))
        // Now, without SMS.
        row(activity, "Émile").findViewById<Button>(R.id.unavailableButton).performClick()
        // Item 2, no SMS, takes effect at once without a confirm.
        shadowOf(latestAlert()).clickOnItem(2)
        assertTrue(status(emile))
        assertFalse(contactPrefs.getBoolean("wantsSms_$emile", true))
        assertFalse(contactPrefs.contains("customMessage_$emile"))
        assertEquals(setOf(anna, bernd, emile), app.getSharedPreferences("unreachable", 0).getStringSet("unreachable_set", null))

        // A second of emulated time lets the row redraw before its button text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val annaButton = row(activity, "anna").findViewById<Button>(R.id.unavailableButton)
        assertEquals(app.getString(R.string.reachable_button), annaButton.text)
        // On a marked contact the same button makes it reachable at once, with no dialog.
        annaButton.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(status(anna))
        // Becoming reachable removes the stored message as well.
        assertFalse(contactPrefs.contains("customMessage_$anna"))
        assertEquals(app.getString(R.string.unavailable_button), row(activity, "anna").findViewById<Button>(R.id.unavailableButton).text)
    }

    @Test
    fun allUnavailableThenAllAvailableWithAutoDnd() {
        // Auto-DND together with policy access lets marking everyone unavailable switch the
        // interruption filter.
        settings.edit().putBoolean("auto_dnd_enabled", true).commit()
        val nm = app.getSystemService(NotificationManager::class.java)
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        val activity = open()
        val toggle = activity.findViewById<Button>(R.id.toggleAllButton)
        toggle.performClick()
        shadowOf(latestAlert()).clickOnItem(0)
        ok()
        // The toggle runs asynchronously and clears toggleInProgress when it is done.
        waitFor("all unavailable") { !activity.toggleInProgress }
        val phones = FakeContactsProvider.rows.map { it.second }
        assertTrue(phones.all { status(it) })
        // The global message holds the standard text alone, without the signature that single
        // contacts get.
        assertEquals(app.getString(R.string.standard_sms_message), settings.getString("global_custom_message", null))
        assertTrue(settings.getBoolean("all_contacts_unavailable", false))
        assertEquals(app.getString(R.string.mark_all_available), toggle.text)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.currentInterruptionFilter)
        // A lambda, so each call reads the broadcasts sent up to that moment.
        val actions = { shadowOf(app).broadcastIntents.map { it.action } }
        assertTrue(actions().containsAll(listOf("com.zenrorio.BADGE_UPDATE", "com.zenrorio.CONTACTS_CHANGED")))

        // Cleared so the next check counts only broadcasts from making everyone available.
        shadowOf(app).clearBroadcastIntents()
        // With everyone unavailable, the toggle reverses without a dialog.
        toggle.performClick()
        waitFor("all available") { !activity.toggleInProgress }
        assertFalse(phones.any { status(it) })
        assertFalse(settings.getBoolean("all_contacts_unavailable", true))
        assertEquals(app.getString(R.string.mark_all_unavailable), toggle.text)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.currentInterruptionFilter)
        assertTrue(actions().containsAll(listOf("com.zenrorio.BADGE_UPDATE", "com.zenrorio.CONTACTS_CHANGED")))
    }

    @Test
    fun untilForAllArmsDndRestoreAndRefreshExpiresIt() {
        val activity = open()
        activity.findViewById<Button>(R.id.untilAllButton).performClick()
        // Item 2 marks everyone without SMS, as the wantsSms check below shows.
        shadowOf(latestAlert()).clickOnItem(2)
        // Two minutes ahead on a whole minute, so the stored time equals what the pickers can
        // express.
        val until = Calendar.getInstance().apply { add(Calendar.MINUTE, 2); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        pickDateTime(until)
        waitFor("all unavailable until") { !activity.toggleInProgress }
        val phones = FakeContactsProvider.rows.map { it.second }
        assertTrue(phones.all { status(it) && contactPrefs.getLong("until_$it", 0) == until.timeInMillis })
        assertFalse(contactPrefs.getBoolean("wantsSms_${phones[0]}", true))
        assertEquals(until.timeInMillis, settings.getLong("key_global_until", 0))
        val am = activity.getSystemService(AlarmManager::class.java)
        // Exactly one alarm is scheduled, at the chosen end.
        assertEquals(until.timeInMillis, shadowOf(am).scheduledAlarms.single().triggerAtTime)

        // The 15-second refresh notes them as unavailable; a second "until" already passed expires them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        // 15 s of emulated time fires the periodic refresh, which shows through pendingReload.
        waitFor("refresh") { activity.pendingReload }
        activity.findViewById<Button>(R.id.untilAllButton).performClick()
        shadowOf(latestAlert()).clickOnItem(2)
        // Two minutes in the past, so the next refresh finds the period over.
        pickDateTime(Calendar.getInstance().apply { add(Calendar.MINUTE, -2) })
        waitFor("all unavailable until passed time") { !activity.toggleInProgress }
        // Cleared so the broadcasts checked at the end come from the expiry.
        shadowOf(app).clearBroadcastIntents()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        val toggle = activity.findViewById<Button>(R.id.toggleAllButton)
        // Another 15 s refresh ends the period; the toggle label turning back shows it.
        waitFor("expired") { toggle.text == app.getString(R.string.mark_all_unavailable) }
        assertTrue(phones.none { status(it) } && !settings.contains("key_global_until"))
        assertEquals(app.getString(R.string.unavailable_button), row(activity, "anna").findViewById<Button>(R.id.unavailableButton).text)
        assertTrue(shadowOf(app).broadcastIntents.map { it.action }.containsAll(listOf("com.zenrorio.BADGE_UPDATE", "com.zenrorio.CONTACTS_CHANGED")))
    }
}
