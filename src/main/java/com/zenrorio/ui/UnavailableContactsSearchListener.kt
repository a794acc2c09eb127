package com.zenrorio.ui

import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.field.LifecycleScopes
import widget.QueryTextListener

class UnavailableContactsSearchListener(
    private val searchJob: Ref.ObjectRef<Job?>,
    private val activity: UnavailableContactsActivity,
    private val locale: Locale,
) : QueryTextListener {
    override fun onQueryTextChange(text: String) {
        // Cancels the previous search so only the latest query keeps running.
        this.searchJob.element?.cancel(null)
        this.searchJob.element = LifecycleScopes.scopeOf(this.activity).launch {
            activity.searchUnavailableContacts(text, this@UnavailableContactsSearchListener.activity, this@UnavailableContactsSearchListener.locale)
        }
    }

    override fun onQueryTextSubmit() {}
}
