/*
 * Builds whichever activity the launch intent names, with that intent, and runs the main looper's
 * pending work. It then walks the window's view tree depth first and prints one line for each
 * visible view that has a resource name or text. Each line is indented two spaces per level and
 * carries the view's class name.
 */
package com.elnerio.investments

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start, not a test: launches the manifest's MAIN/LAUNCHER activity under Robolectric and
 * prints what its screen shows. Run with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the run at once if the package has no launch entry.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        // idle runs only work that is due now, so delayed posts such as timers are still pending
        // when the tree is printed.
        shadowOf(Looper.getMainLooper()).idle()
        println("Started ${type.name} (${app.getString(R.string.app_name)})")
        show(activity.window.decorView, "")
    }

    private fun show(view: View, indent: String) {
        // Returning here also skips every child of a hidden view, since the recursion below is
        // never reached.
        if (view.visibility != View.VISIBLE) return
        // Views without an id have a negative id and are filtered by id > 0. runCatching turns ids
        // that name no resource into null instead of an exception.
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }
        if (id != null || text != null) println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}${text?.let { " \"$it\"" } ?: ""}")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
    }
}
