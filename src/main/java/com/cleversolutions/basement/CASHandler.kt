package com.cleversolutions.basement

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

/**
 * The SDK's own background thread, and the main thread.
 */
object CASHandler {
    internal val handler = Handler(HandlerThread("CAS").apply { start() }.looper)
    private val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun post(task: Runnable): CASJob = post(0L, task)

    @JvmStatic
    fun post(delay: Long, task: Runnable): CASJob = schedule(handler, delay, task)

    @JvmStatic
    fun main(task: Runnable): CASJob = main(0L, task)

    @JvmStatic
    fun main(delay: Long, task: Runnable): CASJob = schedule(mainHandler, delay, task)

    /**
     * Runs the task at once when called on the SDK thread, else posts it there.
     */
    @JvmStatic
    fun selft(task: Runnable) {
        if (Looper.myLooper() == handler.looper) task.run() else handler.post(task)
    }

    private fun schedule(handler: Handler, delay: Long, task: Runnable): CASJob {
        handler.postDelayed(task, delay)
        return CASJob(handler, task)
    }
}
