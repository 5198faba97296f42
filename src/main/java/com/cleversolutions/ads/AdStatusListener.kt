/*
 * Told each time an agent ends a load attempt, loaded or failed.
 */
package com.cleversolutions.ads

interface AdStatusListener {
    fun onAdStatusChanged(ad: AdStatusHandler)
}
