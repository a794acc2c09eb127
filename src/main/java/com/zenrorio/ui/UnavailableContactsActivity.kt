/*
 * Screen that shows only the contacts whose stored status says unavailable, with a search field
 * and a button that makes everyone available again. The list loads in a cancellable coroutine once
 * READ_CONTACTS is granted, either at once or after the permission launcher's result. allContacts
 * holds the load result, and visibleContacts, which the adapter shows, is rebuilt from it on every
 * search. The reset hands the work to makeAllAvailable, broadcasts the change, turns the controls
 * back on and reloads.
 */
package com.zenrorio.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.SearchView
import android.widget.Toast
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import app.util.LocaleHelper
import com.zenrorio.R
import com.zenrorio.base.BaseActivity
import com.zenrorio.model.Contact
import com.zenrorio.repository.ContactStatusManager
import java.text.Collator
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lists the contacts marked as unavailable, lets the user search them and reset all to available.
 */
class UnavailableContactsActivity : BaseActivity() {
    // Set by ResetClickListener while a reset runs, so a second tap is ignored
    @JvmField var resetInProgress = false
    /**
     * Kept so that a new reload cancels the previous load before starting its own.
     */
    @JvmField var loadJob: Job? = null

    private val allContacts = ArrayList<Contact>()
    private val visibleContacts = ArrayList<Contact>()
    private var searchQuery = ""
    /**
     * Resolved once in onCreate, so search and sorting use the language that was active when the
     * screen opened.
     */
    private lateinit var locale: Locale
    private lateinit var adapter: ContactAdapter
    private lateinit var listView: ListView
    private lateinit var searchView: SearchView
    private lateinit var resetButton: Button
    private lateinit var spinner: View

    /**
     * Registered as a field initializer, because the activity result API requires registration
     * before the activity is started.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        ActivityResultConsumer(this, 1) as ActivityResultCallback<Boolean>
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unavailable_contacts)
        title = getString(R.string.unavailable_contacts)
        // Set up before anything else here reads ContactStatusManager, including reloads and the
        // reset.
        ContactStatusManager.init(applicationContext)
        locale = Locale(LocaleHelper.resolveLanguage(this))

        listView = findViewById(R.id.unavailableListView)
        searchView = findViewById(R.id.unavailableSearchView)
        resetButton = findViewById(R.id.resetAllButton)
        spinner = findViewById(R.id.loadingSpinner)
        // The list shows this view whenever the adapter has no rows, e.g. when no contact is
        // unavailable or none matches the search.
        listView.emptyView = findViewById(R.id.emptyView)
        adapter = ContactAdapter(this, visibleContacts, false)
        listView.adapter = adapter

        searchView.setOnQueryTextListener(UnavailableContactsSearchListener(this, locale))
        resetButton.setText(R.string.mark_all_available)
        resetButton.setOnClickListener(ResetClickListener(this, 1))

        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            reloadContacts()
        } else {
            permissionLauncher.launch(Manifest.permission.READ_CONTACTS)
        }
    }

    // Loads the unavailable contacts in the background, sorted by the app language's collation
    fun reloadContacts() {
        // Cancelling first stops an earlier load that is still running from overwriting the lists
        // after this one.
        loadJob?.cancel()
        setSpinnerVisible(true)
        loadJob = lifecycleScope.launch {
            val repoItems = withContext(Dispatchers.IO) {
                // The repository is reread from storage, then contacts without a stored record are
                // dropped by mapNotNull, and the rest are kept only when that record says
                // unavailable.
                ContactStatusManager.loadContacts(applicationContext)
                // The stored status, which every flow writes (the list in memory is loaded once)
                ContactStatusManager.getContacts().mapNotNull { ContactStatusManager.getContactInfo(it.phone) }
                    .filter { it.isUnavailable }
                    .sortedWith(SwitchingComparator(Collator.getInstance(locale), 3))
            }
            // The lists are replaced on the main thread after the IO block, then the current
            // search is applied again, so a query typed during loading still filters the new data.
            allContacts.clear()
            allContacts.addAll(repoItems)
            searchUnavailableContacts(searchQuery, locale)
            setSpinnerVisible(false)
        }
    }

    fun onPermissionDenied() {
        setSpinnerVisible(false)
        Toast.makeText(this, R.string.contact_permission_denied, Toast.LENGTH_SHORT).show()
    }

    fun searchUnavailableContacts(text: String, locale: Locale) {
        // The trimmed query is remembered for reloadContacts; e.g. "  Ma " becomes "ma" and
        // matches "Maria" and "Thomas".
        searchQuery = text.trim()
        val query = searchQuery.lowercase(locale)
        visibleContacts.clear()
        allContacts.filterTo(visibleContacts) {
            // Name matching ignores case in the app locale; the phone is compared with the
            // lowercased query, which changes only letters.
            it.name.lowercase(locale).contains(query) || it.phone.contains(query)
        }
        // The filtered rows are sorted again with a comparator built on the locale's Collator
        // before the adapter is told to redraw.
        visibleContacts.sortWith(SwitchingComparator(Collator.getInstance(locale), 2))
        adapter.notifyDataSetChanged()
    }

    /**
     * List, search and reset button switch together; performResetAllAvailable turns them back on.
     */
    fun setControlsEnabled(enabled: Boolean) {
        resetButton.isEnabled = enabled
        searchView.isEnabled = enabled
        listView.isEnabled = enabled
    }

    fun setSpinnerVisible(visible: Boolean) {
        spinner.visibility = if (visible) View.VISIBLE else View.GONE
    }

    // Makes every contact and the app reachable, as the contact list's "Alle wieder erreichbar" does
    fun performResetAllAvailable() {
        lifecycleScope.launch {
            // The repository is reread first, so the reset covers every stored contact and not
            // only the unavailable ones shown here.
            withContext(Dispatchers.IO) { ContactStatusManager.loadContacts(applicationContext) }
            makeAllAvailable(getSharedPreferences("settings", MODE_PRIVATE), ContactStatusManager.getContacts())
            // setPackage keeps both broadcasts inside this app.
            sendBroadcast(Intent("com.zenrorio.CONTACTS_CHANGED").setPackage(packageName))
            sendBroadcast(Intent("com.zenrorio.BADGE_UPDATE").setPackage(packageName))
            // Flag and controls come back before reloadContacts, which then rereads the statuses
            // makeAllAvailable has just saved.
            resetInProgress = false
            setControlsEnabled(true)
            reloadContacts()
        }
    }
}
