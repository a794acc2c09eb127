/*
 * Invoked by the alphabet sidebar with each touched letter; it reads the activity's overlay,
 * visibleContacts and list view directly, so it has to run on the main thread.
 */
package com.zenrorio.ui

import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.zenrorio.R

/**
 * Shows the overlay with the selected letter and scrolls the list to the first visible contact
 * whose name starts with it.
 */
internal class ScrollToLetterListener(
    private val activity: ContactListActivity
) : (String) -> Unit {

    override fun invoke(letter: String) {
        val overlay = activity.findViewById<TextView>(R.id.overlayLetter)!!
        overlay.text = letter
        overlay.visibility = View.VISIBLE
        // Resetting alpha restarts the one-second fade from fully visible when letters are tapped
        // quickly.
        overlay.alpha = 1f
        // After the fade the overlay stays VISIBLE at alpha 0; nothing here sets it back to GONE.
        overlay.animate().alpha(0f).setDuration(1000).start()
        val locale = activity.getAppLocale()
        // Only visible contacts are searched, so the index matches list positions; both sides are
        // lowercased in the app locale.
        val idx = activity.visibleContacts.indexOfFirst {
            // e.g. letter "B" finds "bernd" and "Berta" but not "Abel", since only the start of
            // the name is matched.
            it.name.lowercase(locale).startsWith(letter.lowercase(locale))
        }
        // -1 means no contact starts with the letter, and the list stays where it is.
        if (idx != -1) activity.findViewById<ListView>(R.id.contactListView)!!.setSelection(idx)
    }
}
