/*
 * Passes each search text change, with the stored locale, to the activity's
 * searchUnavailableContacts in the activity's lifecycle scope on its default dispatcher. The
 * previous job is cancelled first, and submit returns false so SearchView keeps its default
 * handling.
 */
package com.zenrorio.ui

import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import android.widget.SearchView
import androidx.lifecycle.lifecycleScope

class UnavailableContactsSearchListener(
    private val activity: UnavailableContactsActivity,
    private val locale: Locale,
) : SearchView.OnQueryTextListener {
    private var searchJob: Job? = null

    override fun onQueryTextChange(text: String): Boolean {
        this.searchJob?.cancel(null)
        this.searchJob = this.activity.lifecycleScope.launch {
            activity.searchUnavailableContacts(text, this@UnavailableContactsSearchListener.locale)
        }
        return true
    }

    override fun onQueryTextSubmit(query: String?) = false
}
