/*
 * A public entry point that joins log message parts through LogMessage.
 */
package com.cleversolutions.ads.bidding

import com.cleversolutions.internal.bidding.LogMessage

object MessageBuilder {
    @JvmStatic
    fun build(vararg parts: Any?): String = LogMessage.build(*parts)
}
