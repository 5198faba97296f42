package com.cleversolutions.basement

import android.os.Handler

/**
 * A task posted to a handler. It stays active while the task waits there, also when the task
 * posts itself again.
 */
class CASJob internal constructor(private val handler: Handler, private val task: Runnable) {
    val isActive: Boolean
        get() = handler.hasCallbacks(task)

    fun cancel() {
        handler.removeCallbacks(task)
    }
}
