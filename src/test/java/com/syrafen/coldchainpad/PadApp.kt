/*
 * Launches the activity that the manifest names as launcher through Robolectric, passing the given
 * string extras. The status, lines and picture views are then read by id. runTest idles the main
 * looper until the status text equals the passed or failed string. close drives the activity
 * through pause, stop and destroy.
 */
package com.syrafen.coldchainpad

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** The app's launcher activity, started from the manifest with the given extras. */
class PadApp(extras: Map<String, String>) {
    private val controller: ActivityController<out Activity>
    val activity: Activity get() = controller.get()

    init {
        val app = RuntimeEnvironment.getApplication()
        // The !! throws if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        extras.forEach { (key, value) -> launch.putExtra(key, value) }
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<out Activity>
        // setup runs create, start, postCreate, resume and visible in turn, so onCreate has
        // already opened the delegate before runTest is called.
        controller = Robolectric.buildActivity(launcher, launch).setup()
    }

    val status get() = activity.requireViewById<TextView>(R.id.status).text.toString()
    val lines get() = activity.requireViewById<TextView>(R.id.lines).text.toString()
    val showsPicture get() = activity.requireViewById<ImageView>(R.id.picture).drawable != null

    /** Runs until the test on screen has passed or failed. */
    fun runTest() = StandIns.idleUntil {
        status in listOf(activity.getString(R.string.test_passed), activity.getString(R.string.test_failed))
    }

    fun close() {
        controller.pause().stop().destroy()
    }
}
