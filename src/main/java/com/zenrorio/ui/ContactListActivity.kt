/*
 * Screen that lists device contacts with per-contact and bulk controls for marking them
 * unavailable or available again. onCreate wires the adapter, the two bulk buttons, search and the
 * alphabet sidebar to helper listener classes, then loads contacts in a coroutine. Each loaded
 * batch reaches ContactListBatchCallback, which appends it to allContacts and the filtered part to
 * visibleContacts, the list the adapter shows. The bulk actions set toggleInProgress and disable
 * both buttons, and handleToggleAll clears both in a finally block. While resumed, a runnable on
 * mainHandler starts a refresh every 15 seconds, and makeAllAvailable is a Context extension
 * shared with the unavailable-contacts screen.
 */
package com.zenrorio.ui

import android.Manifest
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.lifecycleScope
import app.field.AppStores
import app.util.LocaleHelper
import com.zenrorio.R
import com.zenrorio.base.BaseActivity
import com.zenrorio.model.Contact
import com.zenrorio.repository.ContactStatusManager
import com.zenrorio.util.DndController
import com.zenrorio.util.DndRestoreScheduler
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Kontaktliste: Kontakte einzeln oder alle auf einmal (jetzt oder bis zu einem Zeitpunkt) als
 * nicht erreichbar markieren. Die Arbeit liegt in den Erweiterungsfunktionen und Listenern daneben.
 */
class ContactListActivity : BaseActivity() {
    lateinit var adapter: ContactAdapter
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Both lists are val and the adapter holds visibleContacts itself, so the display changes only
     * by mutating that list and then refreshing the adapter.
     */
    @JvmField val allContacts = ArrayList<Contact>()
    val visibleContacts = ArrayList<Contact>()
    var searchQuery = ""
    /**
     * Set while a bulk change runs; JvmField exposes it as a plain field to the Java listener
     * classes.
     */
    @JvmField var toggleInProgress = false
    var pendingReload = false
    var hasLoadedContacts = false
    /**
     * A single instance, so the removeCallbacks in onPause finds the same object that onResume
     * posted.
     */
    private val refreshRunnable = PeriodicRefreshRunnable(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_list)
        adapter = ContactAdapter(this, visibleContacts, true)
        findViewById<ListView>(R.id.contactListView)!!.adapter = adapter
        findViewById<Button>(R.id.toggleAllButton)!!.setOnClickListener(ToggleAllClickListener(this, 0))
        findViewById<Button>(R.id.untilAllButton)!!.setOnClickListener(ToggleAllClickListener(this, 1))
        findViewById<SearchView>(R.id.searchView)!!.setOnQueryTextListener(ContactListSearchListener(this))
        val sidebar = findViewById<AlphabetSidebarView>(R.id.alphabetSidebar)!!
        sidebar.setAlphabetForLanguage(LocaleHelper.resolveLanguage(this))
        sidebar.setOnLetterTouchListener(ScrollToLetterListener(this))
        // Runs on the main thread; a missing READ_CONTACTS permission only shows the hint and does
        // not stop the load below.
        lifecycleScope.launch {
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                showContactsPermissionRequired()
            }
            // Die Abfrage läuft im Hintergrund (loadContactsIncremental); Listen und Adapter nur auf dem Main-Thread.
            loadContactsIncremental(false)
            // Runs only after loadContactsIncremental returns, because the label depends on what
            // allContacts holds.
            updateToggleButtonText()
        }
    }

    override fun onResume() {
        super.onResume()
        // Posting runs the first refresh right after resume, and the runnable then keeps
        // rescheduling itself.
        mainHandler.post(refreshRunnable)
    }

    override fun onPause() {
        // Removing the pending callback stops the 15-second loop, because the runnable reposts
        // itself only when it runs.
        mainHandler.removeCallbacks(refreshRunnable)
        super.onPause()
    }

    /**
     * setPackage limits delivery to this app's own receivers.
     */
    fun sendAppBroadcast(action: String) = sendBroadcast(Intent(action).setPackage(packageName))

    /**
     * Name matching ignores case and phone matching is a plain substring, e.g. query "an" matches
     * name "Anna" and query "12" matches phone "0123"; an empty query matches everyone.
     */
    fun filterContacts(list: List<Contact>, query: String) =
        list.filter { it.name.contains(query, true) || it.phone.contains(query) }

    fun getAppLocale(): Locale = Locale.forLanguageTag(LocaleHelper.resolveLanguage(this))

    /**
     * runOnUiThread runs at once when already on the UI thread and posts otherwise, so batch
     * callbacks may call this from any thread.
     */
    fun refreshAdapter() = runOnUiThread(RefreshRunnable(this, 0))

    fun updateToggleButtonText() {
        // Wie ToggleAllClickListener: solange ein Kontakt erreichbar ist, werden alle abgemeldet.
        findViewById<Button>(R.id.toggleAllButton)!!.setText(
            if (allContacts.any { !it.isUnavailable }) R.string.mark_all_unavailable else R.string.mark_all_available
        )
    }

    /**
     * Both bulk buttons switch together, so neither can start a second bulk change while one runs.
     */
    fun setActionButtonsEnabled(enabled: Boolean) {
        findViewById<Button>(R.id.toggleAllButton)!!.isEnabled = enabled
        findViewById<Button>(R.id.untilAllButton)!!.isEnabled = enabled
    }

    fun buildSmsMessage(message: String) = adapter.appendSignature(message)

    /**
     * Runs the store setup again and then resets unavailable statuses that have run out.
     */
    fun updateServiceState() = AppStores.refresh(this)

    fun enableDnd(on: Boolean) = DndController.applyDnd(this, on)

    fun toggleAllUnavailable(message: String) {
        // Flag and buttons change synchronously before the coroutine starts; in the launch below
        // only "NO_SMS" turns into null, and any other text, including an empty one, is passed on
        // unchanged.
        toggleInProgress = true
        setActionButtonsEnabled(false)
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        // "NO_SMS" ist die Auswahl „Keine SMS“: ohne globale Nachricht bleibt die SMS aus.
        lifecycleScope.launch { toggleAllUnavailableJob(prefs, message.takeIf { it != "NO_SMS" }, snapshotContacts()) }
    }

    fun showDatePicker(message: String?, wantsSms: Boolean) {
        // Opens on today's date; Calendar.MONTH is zero-based, which is what DatePickerDialog
        // expects, and the same calendar goes to DateSetListener with the message and SMS choice.
        val calendar = Calendar.getInstance()
        DatePickerDialog(
            this, DateSetListener(this, calendar, message, wantsSms),
            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    /** Letzter Schritt von showDatePicker (TimeSetListener). */
    fun launchUnavailableToAll(prefs: SharedPreferences, future: Calendar, snapshot: List<Contact>, wantsSms: Boolean, message: String?) {
        // lifecycleScope cancels this work if the activity is destroyed before it finishes.
        lifecycleScope.launch { applyUnavailableToAll(snapshot, prefs, future, wantsSms, message) }
    }

    /** Alle 15 s aus PeriodicRefreshRunnable. */
    fun launchRefresh(now: Long) {
        // now is the start time of the tick from PeriodicRefreshRunnable, not the moment this
        // coroutine begins.
        lifecycleScope.launch { runRefresh(now) }
    }

    /** Alle wieder erreichbar: Gegenstück zu toggleAllUnavailableJob. */
    fun handleToggleAll(prefs: SharedPreferences, contacts: List<Contact>) {
        lifecycleScope.launch {
            try {
                // makeAllAvailable does its writes on IO and returns here on the main thread,
                // where the UI steps below run.
                makeAllAvailable(prefs, contacts)
                refreshAdapter()
                updateToggleButtonText()
                sendAppBroadcast("com.zenrorio.BADGE_UPDATE")
                sendAppBroadcast("com.zenrorio.CONTACTS_CHANGED")
                // The stores are refreshed after preferences and contacts have been written.
                updateServiceState()
                Toast.makeText(this@ContactListActivity, R.string.all_now_available, Toast.LENGTH_SHORT).show()
            } finally {
                // Runs in finally, so the buttons come back even if a step throws or the coroutine
                // is cancelled.
                toggleInProgress = false
                setActionButtonsEnabled(true)
            }
        }
    }
}

/**
 * „Alle wieder erreichbar“ (Kontaktliste und Liste der nicht erreichbaren Kontakte): globale Schalter
 * aus, jeder Kontakt erreichbar, „Nicht stören“ aus bei Auto-DND, geplante DND-Wiederherstellung abgebrochen.
 */
suspend fun Context.makeAllAvailable(prefs: SharedPreferences, contacts: List<Contact>) {
    // Preferences and contacts are written on the IO dispatcher; DND and the restore schedule are
    // handled afterwards on the caller's dispatcher.
    withContext(Dispatchers.IO) {
        // apply changes the in-memory values at once and writes to disk later; the global message
        // is set to an empty string, not removed.
        prefs.edit().putBoolean("global_sms_enabled", false)
            .putString("global_custom_message", "")
            .putBoolean("all_contacts_unavailable", false)
            .putBoolean("skip_call_log_on_block", false)
            .putBoolean("skip_missed_notification_on_block", false)
            .apply()
        // Every contact gets the same defaults and is saved one by one, so wantsSms ends true for
        // all of them whatever they had before.
        contacts.forEach {
            it.isUnavailable = false
            it.unavailableUntil = null
            it.customMessage = null
            it.wantsSms = true
            ContactStatusManager.saveContact(it)
        }
        ContactStatusManager.logAutoToggleState()
    }
    // When auto DND is off, the current DND mode is left as it is.
    if (prefs.getBoolean("auto_dnd_enabled", false)) {
        DndController.applyDnd(this, false)
    }
    // Runs in every case, clearing any timed end together with its stored time, alarm and queued
    // work.
    DndRestoreScheduler.cancel(this)
}

/** Übernimmt jeden Stapel aus queryContactsStream; der Aufrufer leert ihn danach, daher die Kopie. */
class ContactListBatchCallback(private val activity: ContactListActivity) : (ArrayList<Contact>) -> Unit {
    override fun invoke(batch: ArrayList<Contact>) {
        activity.allContacts.addAll(batch)
        // Only the new batch is filtered against the current query and appended, so loading never
        // rebuilds the visible list.
        activity.visibleContacts.addAll(activity.filterContacts(batch, activity.searchQuery))
        activity.refreshAdapter()
    }
}
