/*
 * Checks the missed-calls list and the post-call screen. Rows are loaded from the process-wide
 * MissedCallRepository by a background job whose result is posted to the main thread, so
 * assertions wait through awaitList. Opening the list and clearing it both reset the stored
 * blocked-call badge count.
 */
package com.zenrorio

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.zenrorio.model.MissedCall
import com.zenrorio.repository.MissedCallRepository
import com.zenrorio.ui.MissedCallsActivity
import com.zenrorio.ui.PostCallActivity
import com.zenrorio.util.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MissedCallsTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Lets the list's IO job finish and its result reach the main thread. */
    private fun awaitList(list: ListView, count: Int) {
        // Up to 300 rounds of idling the main looper and sleeping 10 ms, about 3 s in total; once
        // the count matches, the remaining rounds do nothing.
        repeat(300) { if (list.adapter?.count != count) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        assertEquals(count, list.adapter?.count)
    }

    @Test
    fun blockedCallsNewestFirstMessageExpandsClearEmptiesListAndBadge() {
        // Blocked calls as the screening service records them (the repository lives for the process).
        MissedCallRepository.init(app)
        // The entries are changed under the repository's lock, because the list's background load
        // reads the same collection.
        synchronized(MissedCallRepository.lock) {
            MissedCallRepository.missedCalls.clear()
            // Six repeats make a message long enough to need more than the two collapsed lines.
            val long = "Ich bin gerade nicht erreichbar. ".repeat(6)
            MissedCallRepository.missedCalls.add(MissedCall("+4930111111", 1_000L, true, "Alt", long, true, true, 1_001L))
            MissedCallRepository.missedCalls.add(MissedCall("+4930222222", 3_000L, true, "Neu"))
            // A call that was not blocked is left out, so two rows appear, ordered newest first:
            // 3,000 before 1,000.
            MissedCallRepository.missedCalls.add(MissedCall("+4930333333", 2_000L, false, "Nicht blockiert"))
        }
        AppSettings.updateBadgeCount(app, "count_blocked", 2, false)

        val screen = Robolectric.buildActivity(MissedCallsActivity::class.java).setup().get()
        val list = screen.findViewById<ListView>(R.id.missedCallsListView)
        awaitList(list, 2)
        // Opening the list resets count_blocked to 0; the default of -1 shows that the key was
        // actually written.
        assertEquals(0, app.getSharedPreferences("badge_prefs", 0).getInt("count_blocked", -1))
        // Without a measure and layout pass the ListView has no child rows, and getChildAt would
        // return null.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        assertEquals("Neu", list.getChildAt(0).findViewById<TextView>(R.id.nameView).text.toString())
        assertEquals("Alt", list.getChildAt(1).findViewById<TextView>(R.id.nameView).text.toString())

        // Tapping the row with a message expands it; tapping again collapses it.
        val message = { list.adapter.getView(1, null, list).findViewById<TextView>(R.id.messageView) }
        assertEquals(View.VISIBLE, message().visibility)
        assertEquals(2, message().maxLines)
        list.getChildAt(1).performClick()
        assertEquals(Int.MAX_VALUE, message().maxLines)
        list.getChildAt(1).performClick()
        assertEquals(2, message().maxLines)

        // The count is raised after the screen opened, which shows that clearing resets it again.
        AppSettings.updateBadgeCount(app, "count_blocked", 1, false) // another call came in meanwhile
        screen.findViewById<Button>(R.id.clearCallLogButton).performClick()
        awaitList(list, 0)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.emptyView).visibility)
        assertEquals(0, app.getSharedPreferences("badge_prefs", 0).getInt("count_blocked", -1))
        assertTrue(MissedCallRepository.missedCalls.isEmpty())
    }

    @Test
    fun postCallScreenFinishesAtOnce() {
        val intent = Intent("android.telecom.action.POST_CALL").setPackage(app.packageName)
        // The POST_CALL intent must resolve within the app's own package to PostCallActivity.
        val resolved = app.packageManager.resolveActivity(intent, 0)!!
        assertEquals(PostCallActivity::class.java.name, resolved.activityInfo.name)
        // Only onCreate runs; that alone is enough to leave the activity finishing.
        val screen = Robolectric.buildActivity(PostCallActivity::class.java, intent).create().get()
        assertTrue(screen.isFinishing)
    }
}
