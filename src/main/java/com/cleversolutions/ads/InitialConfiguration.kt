package com.cleversolutions.ads

/**
 * A null error marks a successful initialization.
 */
class InitialConfiguration(val error: String?, val manager: MediationManager)
