package com.cleversolutions.internal.bidding

object LogMessage {
    /**
     * Joins the parts in order, with nothing between them.
     */
    @JvmStatic
    fun build(vararg parts: Any?): String = parts.joinToString("")
}
