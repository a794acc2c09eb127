/*
 * Shows the blocked calls held by the missed-call repository, resolving each caller's display name
 * off the main thread and sorting the entries before handing them to a list adapter. Both onCreate
 * and onResume call refreshList, which cancels any running refresh job, so only the latest job's
 * result reaches the ListView; onDestroy cancels it as well. onResume also sets the
 * "count_blocked" badge counter to zero and reapplies the badge.
 */
package com.zenrorio.ui

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.zenrorio.base.BaseActivity
import androidx.lifecycle.lifecycleScope
import app.util.LocaleHelper
import app.coordinator.SortComparator
import com.zenrorio.R
import com.zenrorio.adapter.CallLogAdapter
import com.zenrorio.model.CallLogEntry
import com.zenrorio.repository.ContactStatusManager
import com.zenrorio.repository.MissedCallRepository
import com.zenrorio.util.AppSettings
import com.zenrorio.util.CallsBadge
import com.zenrorio.util.PhoneNumbers
import java.text.Collator
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MissedCallsActivity : BaseActivity() {
    
    /**
     * The three lateinit views are assigned in onCreate before refreshList runs; reading any of
     * them earlier throws UninitializedPropertyAccessException.
     */
    lateinit var listView: ListView
    lateinit var clearButton: Button
    lateinit var titleView: TextView
    
    /**
     * Holds the latest refresh coroutine; refreshList cancels it before starting a new one, and
     * onDestroy cancels it.
     */
    private var refreshJob: kotlinx.coroutines.Job? = null
    
    /**
     * Wraps the base context in the locale chosen by LocaleHelper before super runs, so getString
     * and resources.configuration, which refreshList reads for the collator, use that language.
     */
    override fun attachBaseContext(newBase: Context) {
        val lang = LocaleHelper.resolveLanguage(newBase)
        val localizedContext = LocaleHelper.applyLocale(newBase, lang)
        super.attachBaseContext(localizedContext)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_missed_calls)
        
        // Kontakte und Repository sicherstellen
        ContactStatusManager.init(applicationContext)
        // Both managers are initialised before refreshList, which reads the repository's
        // missedCalls and the contact caches.
        MissedCallRepository.init(applicationContext)
        
        titleView = findViewById(R.id.missedCallsTitle)
        listView = findViewById(R.id.missedCallsListView)
        clearButton = findViewById(R.id.clearCallLogButton)
        
        // ListView shows this view whenever the adapter has no items, for example when there are
        // no blocked calls.
        listView.emptyView = findViewById(R.id.emptyView)
        
        titleView.text = getString(R.string.missed_calls)
        clearButton.text = getString(R.string.clear_list)
        
        // onResume runs right after onCreate and calls refreshList again; that second call cancels
        // this first job.
        refreshList()
        
        clearButton.setOnClickListener(ResetClickListener(this, 0))

    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Cancel pending refresh job
        refreshJob?.cancel()
    }
    
    override fun onResume() {
        super.onResume()
        // Refresh list
        refreshList()
        
        // Zähler für gesperrte Anrufe zurücksetzen
        AppSettings.updateBadgeCount(this, "count_blocked", 0, true)
        // Runs after the counter has been set to 0, so the reapplied badge reflects the reset
        // value.
        CallsBadge.reapply(this)
    }

    fun refreshList() {
        // Cancel previous refresh job
        refreshJob?.cancel()
        
        // Cache unknown name
        val unknownName = getString(R.string.unknown_contact_name)
        
        // The job lives in lifecycleScope, so it also ends when the activity is destroyed; the
        // work inside withContext runs on IO, and the adapter assignment afterwards runs back on
        // the main thread.
        refreshJob = lifecycleScope.launch {
            val entries = withContext(kotlinx.coroutines.Dispatchers.IO) {
                // Apply locale-aware sorting
                val newestFirst = SortComparator(6)
                val locale = resources.configuration.locales[0]
                // PRIMARY strength compares base letters only, so "Émile" and "emile" count as
                // equal when names are compared.
                val collator = Collator.getInstance(locale).apply { strength = Collator.PRIMARY }

                MissedCallRepository.ensureInitialized()
                // Copies the matching entries into a new list while holding the repository lock,
                // so the loop below is unaffected by concurrent changes to missedCalls.
                val logs = synchronized(MissedCallRepository.lock) {
                    MissedCallRepository.missedCalls.filter { it.wasBlocked }.toList()
                }
                val filtered = logs.filter { it.wasBlocked }

                // Vor dem Resolvelauf sicherstellen, dass contacts gefüllt ist
                if (ContactStatusManager.getContacts().isEmpty()) {
                    // Contacts are loaded only when the cache is empty, so the lookups below have
                    // data to search.
                    ContactStatusManager.loadContacts(applicationContext)
                }

                val resolved = ArrayList<CallLogEntry>(filtered.size)
                for (call in filtered) {
                    // Stop resolving once the coroutine is no longer active
                    if (!coroutineContext.isActive) break
                    val rawNumber = call.phoneNumber

                    // toE164 may return null for a number it cannot format; the raw number is then
                    // used as-is.
                    val fallbackNumber = PhoneNumbers.toE164(applicationContext, rawNumber) ?: rawNumber
                    // display name cache first
                    val resolvedName = call.contactName?.takeIf { it.isNotBlank() }
                        ?: ContactStatusManager.normalizePhone(fallbackNumber)?.let {
                            // Name resolution order: a non-blank stored name, then the cache or
                            // contact list by the normalised E.164 form, then the same by the raw
                            // number, then two display-name lookups, then unknownName. For
                            // example, an entry with contactName "" whose normalised number is in
                            // nameCache gets the cached name.
                            ContactStatusManager.nameCache[it] ?: ContactStatusManager.getContact(fallbackNumber)?.name
                        }
                        ?: ContactStatusManager.normalizePhone(rawNumber)?.let { normalized ->
                            // auf Rohnummer prüfen
                            ContactStatusManager.nameCache[normalized] ?: ContactStatusManager.getContact(rawNumber)?.name
                        }
                        ?: ContactStatusManager.getDisplayName(this@MissedCallsActivity, fallbackNumber)
                        ?: ContactStatusManager.getDisplayName(this@MissedCallsActivity, rawNumber)
                        ?: unknownName
                    // Message text appears only when an automatic SMS was sent; a null snapshot
                    // becomes "".
                    val smsSnapshot = if (call.autoSmsSent) (call.messageSnapshot ?: "") else ""

                    resolved.add(
                        CallLogEntry(
                            name = resolvedName,
                            phone = rawNumber,
                            timestamp = call.timestamp,
                            messageSent = smsSnapshot
                        )
                    )
                }
                resolved.sortedWith(CallLogEntryComparator(newestFirst, collator))
            }
    
        // If the job was cancelled, withContext throws CancellationException instead of returning,
        // so an entry list left partial by the loop's break never reaches this line.
        listView.adapter = CallLogAdapter(this@MissedCallsActivity, entries)
        }
    }
}
