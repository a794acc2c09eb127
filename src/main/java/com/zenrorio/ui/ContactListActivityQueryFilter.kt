package com.zenrorio.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Trims [newText] into the search query, filters [ContactListActivity.allContacts] against it and
 * shows the result on the main thread.
 */
internal suspend fun ContactListActivity.applyQueryFilter(newText: String?) {
    // Short wait before the query is applied.
    delay(200)
    // A null query becomes empty, and trimming keeps surrounding spaces from changing the match.
    searchQuery = newText?.trim() ?: ""
    val filtered = filterContacts(allContacts, searchQuery)
    // The visible list and adapter are only changed on the main thread.
    withContext(Dispatchers.Main) {
        visibleContacts.clear()
        visibleContacts.addAll(filtered)
        refreshAdapter()
        updateToggleButtonText()
    }
}
