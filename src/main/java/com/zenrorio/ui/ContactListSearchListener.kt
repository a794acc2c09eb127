/*
 * Forwards each search text change to the activity's applyQueryFilter in a coroutine on
 * Dispatchers.Default within the activity's lifecycle scope. The previous job is cancelled before
 * each new one starts, and submit returns false so SearchView keeps its default handling.
 */
package com.zenrorio.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.lifecycleScope

class ContactListSearchListener(
    private val activity: ContactListActivity,
) : SearchView.OnQueryTextListener {
    private var searchJob: Job? = null

    override fun onQueryTextChange(text: String?): Boolean {
        this.searchJob?.cancel(null)
        this.searchJob = this.activity.lifecycleScope.launch(Dispatchers.Default) {
            activity.applyQueryFilter(text)
        }
        return true
    }

    override fun onQueryTextSubmit(query: String?) = false
}
