/*
 * Tracks the app's activities by registering for lifecycle callbacks on the Application of the
 * attached context. The resumed activity is held weakly and the started ones are kept in a weak
 * set. The resumed activity serves as the context, or the Application when none is resumed, and
 * having no resumed activity means paused. When an activity starts after every started one had
 * stopped, the app counts as returned and the return-ads holder is told. Each resume also releases
 * the deferred tasks in AppServices.
 */
package com.cleversolutions.internal.services

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap

/**
 * The app's context and its activity lifecycle: which activity is in the foreground, and when the
 * app comes back from the background.
 */
class ContextService : Application.ActivityLifecycleCallbacks {
    private var application: Application? = null
    private var resumed: WeakReference<Activity>? = null
    private val started: MutableSet<Activity> = Collections.newSetFromMap(WeakHashMap())
    private var inBackground = false

    val context: Context
        get() = getContextOrNull() ?: throw IllegalStateException("No context: build a manager first")

    fun getContextOrNull(): Context? = resumed?.get() ?: application

    fun isPaused(): Boolean = resumed?.get() == null

    /**
     * Takes the context given to the manager's builder: an Activity counts as the one in the
     * foreground until its lifecycle says otherwise.
     */
    @Synchronized
    internal fun attach(context: Context) {
        // Throws ClassCastException when the application context is not an Application.
        val app = context.applicationContext as Application
        // Attaching again within the same Application keeps the tracked state; a different
        // Application takes over the registration and resets the state.
        if (app !== application) {
            application?.unregisterActivityLifecycleCallbacks(this)
            app.registerActivityLifecycleCallbacks(this)
            application = app
            resumed = null
            started.clear()
            inBackground = false
        }
        if (context is Activity) {
            started.add(context)
            resumed = WeakReference(context)
        }
    }

    @Synchronized
    override fun onActivityStarted(activity: Activity) {
        // Example: the only started activity stops, which sets inBackground; when it restarts the
        // set is empty, so returned is true. An activity starting while another is still started
        // gives false.
        val returned = started.isEmpty() && inBackground
        started.add(activity)
        inBackground = false
        if (returned) {
            AppServices.getReturnAdsHolder()?.onAppReturned(activity)
        }
    }

    @Synchronized
    override fun onActivityStopped(activity: Activity) {
        started.remove(activity)
        if (started.isEmpty()) inBackground = true
    }

    override fun onActivityResumed(activity: Activity) {
        resumed = WeakReference(activity)
        AppServices.onResumed()
    }

    override fun onActivityPaused(activity: Activity) {
        // A pause of any other activity leaves the recorded one in place.
        if (resumed?.get() === activity) resumed = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
