/*
 * Logs at error level the message followed by the error's text, with cause's stack trace.
 */
package com.cleversolutions.ads.bidding

import android.util.Log

object ErrorLogger {
    @JvmStatic
    fun log(error: Throwable, message: String, tag: String, cause: Throwable?) {
        Log.e(tag, message + error, cause)
    }
}
