/*
 * Boots the test application, resolves the package's launcher intent as a home screen would, and
 * starts the activity it names through Robolectric's full lifecycle. It then walks the window's
 * view tree to prove the first screen drew visible text.
 */
package com.zenrorio

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.zenrorio.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Starts the app as a phone does: the launcher intent from the manifest, through NotThereApp. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherOpensMainScreen() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is NotThereApp)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The manifest, not the test, decides which class starts; a package with no launcher entry
        // fails at the !! above.
        val cls = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        assertEquals(MainActivity::class.java, activity.javaClass)
        val texts = ArrayList<String>()
        collect(activity.window.decorView, texts)
        println("Main screen: " + texts)
        assertTrue(texts.isNotEmpty())
    }

    private fun collect(v: View, out: MutableList<String>) {
        // Only the TextView's own visibility is checked, so text inside a hidden parent is still
        // collected.
        if (v is TextView && v.visibility == View.VISIBLE && v.text.isNotEmpty()) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), out)
    }
}
