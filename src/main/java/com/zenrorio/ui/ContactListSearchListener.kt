package com.zenrorio.ui

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.field.LifecycleScopes
import widget.QueryTextListener

class ContactListSearchListener(
    private val searchJob: Ref.ObjectRef<Job?>,
    private val activity: ContactListActivity,
) : QueryTextListener {
    override fun onQueryTextChange(text: String) {
        this.searchJob.element?.cancel(null)
        // Runs the search on Dispatchers.Default, off the main thread.
        this.searchJob.element = LifecycleScopes.scopeOf(this.activity).launch(Dispatchers.Default) {
            // The previous search job is cancelled before this one starts, so only the newest
            // query's search runs.
            activity.searchContacts(this@ContactListSearchListener.activity, text)
        }
    }

    override fun onQueryTextSubmit() {}
}
