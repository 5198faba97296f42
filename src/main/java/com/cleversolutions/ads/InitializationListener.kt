/*
 * Told when a manager's initialization ends; the config error is null on success.
 */
package com.cleversolutions.ads

interface InitializationListener {
    fun onCASInitialized(config: InitialConfiguration)
}
