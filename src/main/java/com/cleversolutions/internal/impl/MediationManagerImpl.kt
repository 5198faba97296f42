/*
 * Coordinates ad mediation for interstitial, rewarded and banner placements on behalf of one
 * manager id. Public calls are wrapped in CommandRunnable objects and handed to CASHandler, and
 * run() dispatches each command code to the matching unit or lifecycle step. Initialization chains
 * initialize, then onSettingsLoaded, then completeInitialization. The last step rebuilds every
 * MediationAdUnit and BannerAdUnit with the weights from remoteSettings and carries state over
 * from the old units through inheritFrom. The enabledFlags bitmask is shared by all steps and
 * gates which units inherit state and which are told they were enabled.
 */
package com.cleversolutions.internal.impl

import android.app.Activity
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationInternalEvents
import com.cleversolutions.ads.mediation.MediationUnit
import com.cleversolutions.basement.CASEvent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.content.AdContent
import com.cleversolutions.internal.content.FullscreenState
import com.cleversolutions.internal.mediation.BannerAdUnit
import com.cleversolutions.internal.mediation.MediationAdUnit
import com.cleversolutions.internal.services.AdCallbackHolder
import com.cleversolutions.internal.services.AppServices
import com.cleversolutions.internal.services.PreferenceStore
import com.cleversolutions.internal.services.SettingsRegistry
import com.cleversolutions.internal.RemoteSettings
import com.cleversolutions.internal.RemoteSettingsLoader
import com.google.gson.Gson

/**
 * Construction registers the manager and queues INITIALIZE, so the units exist before any settings
 * arrive and are replaced once initialization completes.
 */
class MediationManagerImpl(builder: ManagerBuilderImpl) : MediationManager,
    MediationInternalEvents {

    private val managerId = builder.getManagerId()
    /**
     * Bitmask of enabled ad types, changed only through applyEnabled; the code below treats bit 1
     * as banner, bit 2 as interstitial and bit 4 as rewarded.
     */
    private var enabledFlags = builder.getEnabledAdTypes()

    /**
     * Replaced wholesale in initialize and onSettingsLoaded, so units built earlier keep a
     * reference to the instance that was current when they were constructed.
     */
    var remoteSettings = RemoteSettings()
        private set
    /**
     * Empty weight array given to units created before remote settings are applied.
     */
    private val noWeights = FloatArray(0)
    val initListeners = CASEvent<InitializationListener>()

    override val managerID: String
        get() = managerId
    override val onStatusChanged = CASEvent<AdStatusListener>()
    override val onAdLoadEvent = CASEvent<AdLoadCallback>()

    override var lastPageAdContent: LastPageAdContent? = null
        set(value) {
            // A content value with an empty destinationURL is logged and stored as null, so it
            // also clears any content that was set before.
            field = if (value != null) {
                if (value.destinationURL.isEmpty()) {
                    Log.e(
                        "CAS",
                        "Last Page Ad should always have a non-empty destination URL. " +
                                "Please fill ad fields and try again to apply the content."
                    )
                    null
                } else {
                    value
                }
            } else {
                null
            }
        }

    /**
     * Placeholder unit with no weights; completeInitialization swaps it for one built from
     * remoteSettings.interstitialWeights.
     */
    private var interstitialUnit = MediationAdUnit(
        AdType.Interstitial,
        remoteSettings,
        noWeights,
        null
    )
    private var rewardedUnit = MediationAdUnit(
        AdType.Rewarded,
        remoteSettings,
        noWeights,
        null
    )
    /**
     * Keyed by banner size, with insertion order kept; a size gets an entry the first time
     * loadBanner sees it, and every entry is rebuilt when initialization completes.
     */
    private var bannerUnits = LinkedHashMap<AdSize, BannerAdUnit>()
    /**
     * Set only in completeInitialization; loadBanner reads it to decide whether real banner
     * weights exist yet.
     */
    var initialized: Boolean = false
        private set

    init {
        // The builder's listener is added before INITIALIZE is posted, so it is registered before
        // completion can notify listeners.
        builder.getInitListener()?.let { listener ->
            initListeners.add(listener)
        }
        interstitialUnit.attachManager(this)
        rewardedUnit.attachManager(this)
        AppServices.addManager(this)
        CASHandler.post(CommandRunnable(INITIALIZE, builder))
    }

    override fun isDemoAdMode(): Boolean {
        // Compared with true, so a null result from AppServices counts as not demo mode.
        return AppServices.isTestAdModeActive() == true
    }

    override fun isEnabled(type: AdType): Boolean {
        val typeFlag = type.toFlag()
        // Masks out the type's bit and checks that it is set, e.g. flags 0b101 with interstitial
        // flag 0b10 gives 0b000, which is not 0b10, so the result is false.
        return enabledFlags and typeFlag == typeFlag
    }

    override fun setEnabled(type: AdType, enabled: Boolean) {
        if (AppServices.isDebugMode()) {
            Log.v("CAS", "Set enabled processing by user of type $type to $enabled")
        }
        CASHandler.selft(CommandRunnable(CHANGE_ENABLED, type, enabled))
    }

    override fun enableAppReturnAds(callback: AdCallback) {
        CASHandler.selft(CommandRunnable(ENABLE_APP_RETURN_ADS, callback))
    }

    override fun disableAppReturnAds() {
        CASHandler.selft(CommandRunnable(DISABLE_APP_RETURN_ADS))
    }

    override fun skipNextAppReturnAds() {
        CASHandler.selft(CommandRunnable(SKIP_ONE_APP_RETURN_ADS))
    }

    override fun isInterstitialReady(): Boolean {
        // The true/false argument tells the interstitial path apart from the rewarded one; show()
        // gets the same value for each type below.
        return interstitialUnit.isReady(true)
    }

    override fun isRewardedAdReady(): Boolean {
        return rewardedUnit.isReady(false)
    }

    override fun loadInterstitial() {
        CASHandler.selft(CommandRunnable(LOAD_INTERSTITIAL))
    }

    override fun loadRewardedAd() {
        CASHandler.selft(CommandRunnable(LOAD_REWARDED))
    }

    override fun showInterstitial(activity: Activity, callback: AdCallback?) {
        CASHandler.selft(CommandRunnable(SHOW_INTERSTITIAL, activity, callback))
    }

    override fun showRewardedAd(activity: Activity, callback: AdCallback?) {
        CASHandler.selft(CommandRunnable(SHOW_REWARDED, activity, callback))
    }

    override fun isFullscreenAdVisible(): Boolean {
        return FullscreenState.isAdVisible()
    }

    override fun getData(type: AdType, primary: Boolean, size: AdSize?): List<MediationUnit>? {
        // A banner query with a null or unregistered size finds no map entry and returns null, as
        // does any type other than the three handled.
        val unit = getUnit(type, size)
        // Primary data comes from getUnits and secondary data from getAllUnits; toList gives the
        // caller its own list.
        return if (unit != null) {
            (if (primary) unit.getPrimaryWaterfall().getUnits() else unit.getSecondaryWaterfall().getAllUnits()).toList()
        } else null
    }

    @Deprecated(message = "Will be removed in the future")
    override fun getInternalRef(type: AdType, primary: Boolean, size: AdSize?): Any? {
        val data = getData(type, primary, size)
        // Pairs each unit's networkInfo, in the same order, with the unit list itself.
        return if (data != null) Pair(data.map { it.networkInfo }, data) else null
    }

    override fun setHandler(handler: MediationInternalEvents.Handler?, type: AdType, size: AdSize?) {
        getUnit(type, size)?.setHandler(handler)
    }

    fun getUnit(type: AdType, size: AdSize?): MediationAdUnit? = when (type) {
        AdType.Interstitial -> interstitialUnit
        AdType.Rewarded -> rewardedUnit
        AdType.Banner -> bannerUnits[size]
        else -> null
    }

    fun initialize(builder: ManagerBuilderImpl) {
        AppServices.applyBuilder(builder)
        // The application context is used for the settings cache and the loader, so an Activity is
        // not held by them.
        val context = AppServices.getContextService().context.applicationContext

        // The cached settings are read in both branches: demo mode uses them only for the validity
        // check below.
        val saved = RemoteSettings.loadCached(context, this)

        if (AppServices.isTestAdMode(context, builder.getTestAdMode())) {
            if (AppServices.isDebugMode()) {
                Log.d("CAS", "Apply DEMO ad data for test")
            }
            val demoSettings = RemoteSettings()
            demoSettings.valid = true
            // Demo networks, their settings and extras can come from the testMediationData meta
            // value; without it the demo settings keep their default networks.
            AppServices.getMetaValue("testMediationData")?.let { data ->
                if (data.isNotEmpty()) {
                    val demo = Gson().fromJson(data, RemoteSettings::class.java)
                    demoSettings.run {
                        networks = demo.networks
                        networkSettings = demo.networkSettings
                        networkExtras = demo.networkExtras
                    }
                }
            }
            // Example: with 3 networks the weights are 0.003, 0.002 and 0.001, so the first
            // network gets the highest weight.
            val count = demoSettings.networks.size
            // Descending weights keep the configured network order
            val weights = FloatArray(count) { i ->
                (count - i).toFloat() / 1000f
            }
            demoSettings.bannerWeights = weights
            demoSettings.interstitialWeights = weights
            demoSettings.rewardedWeights = weights
            remoteSettings = demoSettings
            // Demo content is only filled in when the app has not set its own.
            if (lastPageAdContent == null) {
                lastPageAdContent = LastPageAdContent(
                    "Demo Mediation",
                    "Nice job! You're displaying test ad from CAS.",
                    "https://adsdk.example",
                    "https://assets.example/data/cas_bg.jpg",
                    "https://adsdk.example/land/img/mediation/test/round-logo.png"
                )
            }
            // In demo mode, an id without a dot finishes initialization at once with the demo
            // settings and never touches the cache or the network loader.
            if (!managerId.contains('.')) {
                onSettingsLoaded(null)
                return
            }
        } else {
            remoteSettings = saved
        }
        // The loader gets this manager, the enabled flags and the builder's remote params and
        // extras when the cache holds no valid settings.
        if (saved.valid) {
            if (AppServices.isDebugMode()) {
                Log.d("CAS", "Remote Settings loaded from cache")
            }
            onSettingsLoaded(saved)
        } else {
            if (AppServices.isDebugMode()) {
                Log.d("CAS", "Require update Remote Settings")
            }
            val loader = RemoteSettingsLoader(
                context, this,
                enabledFlags,
                builder.getRemoteParams(),
                builder.getRemoteExtras()
            )
            loader.run()
        }
    }

    fun onSettingsLoaded(settings: RemoteSettings?) {
        // A null argument leaves remoteSettings as it is and only finishes initialization.
        if (settings != null) {
            if (AppServices.isDebugMode()) {
                Log.d("CAS", "Update Remote settings success")
            }
            // In demo mode only intervals and mode switches are copied into the demo settings, so
            // the demo networks and weights stay in place.
            if (isDemoAdMode()) {
                remoteSettings.run {
                    refreshInterval = settings.refreshInterval
                    interstitialInterval = settings.interstitialInterval
                    loadingMode = settings.loadingMode
                    adFreeInterval = settings.adFreeInterval
                    trackingMode = settings.trackingMode
                    returnAdsMode = settings.returnAdsMode
                    consentMode = settings.consentMode
                    analyticsMode = settings.analyticsMode
                    debugMode = settings.debugMode
                }
            } else {
                remoteSettings = settings
            }
        }
        // AppServices is told about the settings before completeInitialization rebuilds the units
        // from them.
        AppServices.onSettingsApplied(this)
        completeInitialization()
    }

    fun completeInitialization() {
        // When AppServices defers, this call stops and hands over a COMPLETE_INITIALIZATION
        // command, whose run() calls back into this method.
        if (AppServices.deferInitialization(CommandRunnable(COMPLETE_INITIALIZATION))) {
            return
        }
        if (isDemoAdMode()) {
            Log.e(
                "CAS", "Initialization complete in TEST AD MODE by CAS version: " +
                        CAS.getSDKVersion() + " for enabled placements: " +
                        enabledFlags.toString(2) + "\n" +
                        "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n" +
                        "Make sure you replace these test ad mode to FALSE before publishing your app.\n" +
                        "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"
            )
        } else {
            Log.d(
                "CAS", "Initialization complete with id: " +
                        managerId + " by CAS version: " + CAS.getSDKVersion() +
                        " for enabled placements: " + enabledFlags.toString(2)
            )
        }
        // Settings are applied and the initialized flag is set before units are rebuilt, so
        // banners loaded afterwards get real weights.
        SettingsRegistry.applySettings(remoteSettings)

        initialized = true

        // Init Banners
        val newBanners = LinkedHashMap<AdSize, BannerAdUnit>()
        // Each existing banner size gets a fresh unit with bannerWeights; inheritFrom passes on
        // the old unit's state, and the map is then swapped in one assignment.
        for (entry in bannerUnits) {
            val newUnit = BannerAdUnit(
                AdType.Banner,
                remoteSettings,
                remoteSettings.bannerWeights,
                entry.key
            )
            newUnit.attachManager(this)
            newUnit.inheritFrom(entry.value)
            newBanners[entry.key] = newUnit
        }
        bannerUnits = newBanners

        // Init Interstitial
        var newUnit = MediationAdUnit(
            AdType.Interstitial,
            remoteSettings,
            remoteSettings.interstitialWeights,
            null
        )
        newUnit.attachManager(this)
        // The old interstitial unit's state is carried over only when the interstitial bit 0b10 is
        // set; otherwise the new unit starts empty.
        if (enabledFlags and 0b10 == 0b10) {
            newUnit.inheritFrom(interstitialUnit)
        }
        interstitialUnit = newUnit

        // Init Rewarded
        newUnit = MediationAdUnit(
            AdType.Rewarded,
            remoteSettings,
            remoteSettings.rewardedWeights,
            null
        )
        newUnit.attachManager(this)
        // The same rule holds for rewarded with bit 0b100.
        if (enabledFlags and 0b100 == 0b100) {
            newUnit.inheritFrom(rewardedUnit)
        }
        rewardedUnit = newUnit

        // PERFORM_INIT_COMPLETE is posted only when at least one listener is registered.
        if (initListeners.root != null) {
            CASHandler.main(CommandRunnable(PERFORM_INIT_COMPLETE))
        }
    }

    fun loadBanner(bannerView: BannerView, settings: AdContent?) {
        // An existing unit for this size is reused, so the size is saved to preferences only the
        // first time it appears.
        var unit = bannerUnits[bannerView.getSize()]
        if (unit != null) {
            unit.load(bannerView, settings)
            return
        }
        // Before initialization the new unit gets no weights; completeInitialization later
        // rebuilds it with bannerWeights.
        val weights = if (initialized) {
            remoteSettings.bannerWeights
        } else {
            FloatArray(0)
        }
        unit = BannerAdUnit(AdType.Banner, remoteSettings, weights, bannerView.getSize())
        unit.attachManager(this)
        val context = bannerView.context
        PreferenceStore.saveBannerSize(
            PreferenceStore.getPreferences(context),
            context, bannerView.getSize()
        )
        bannerUnits[bannerView.getSize()] = unit

        unit.load(bannerView, settings)
    }

    private fun applyEnabled(type: AdType, enabled: Boolean) {
        val typeFlag = type.toFlag()
        // Only enabling writes the flags to PreferenceStore, and only when a context is available;
        // disabling changes the in-memory mask alone.
        if (enabled) {
            enabledFlags = enabledFlags or typeFlag
            val context = AppServices.getContextService().getContextOrNull()
            if (context != null) {
                PreferenceStore.saveEnabledTypes(PreferenceStore.getPreferences(context), context, enabledFlags)
            }
            // Units of the newly enabled type are notified through onEnabled; every banner size is
            // notified for flag 1.
            when (typeFlag) {
                1 -> {
                    for (bannerUnit in bannerUnits) {
                        bannerUnit.value.onEnabled()
                    }
                }
                2 -> {
                    interstitialUnit.onEnabled()
                }
                4 -> {
                    rewardedUnit.onEnabled()
                }
            }
        } else {
            // Sets the bit and then toggles it off, which always leaves it clear, e.g. 0b110 with
            // flag 0b100 gives 0b110 xor 0b100 = 0b010, and 0b010 also stays 0b010.
            enabledFlags = enabledFlags or typeFlag xor typeFlag
        }
    }

    /**
     * Carries a command code plus up to two untyped arguments; run() casts them to the types each
     * command expects.
     */
    internal inner class CommandRunnable(
        private val command: Int,
        private val arg: Any? = null,
        private val extra: Any? = null,
    ) : Runnable {
        override fun run() {
            when (command) {
                // Strict casts are used where the argument must be present; the as? casts below
                // turn a missing Activity or callback into null.
                INITIALIZE -> initialize(arg as ManagerBuilderImpl)
                CHANGE_ENABLED -> applyEnabled(arg as AdType, extra as Boolean)
                LOAD_BANNER -> loadBanner(arg as BannerView, extra as? AdContent)
                CHANGE_BANNER_SIZE -> {
                    // A resize for a size with no registered unit is ignored.
                    val unit = bannerUnits[arg as AdSize]
                    unit?.changeSize(extra as AdSize)
                }
                LOAD_INTERSTITIAL -> {
                    // prepareLoad runs before load on each explicit load request.
                    interstitialUnit.prepareLoad()
                    interstitialUnit.load()
                }
                LOAD_REWARDED -> {
                    rewardedUnit.prepareLoad()
                    rewardedUnit.load()
                }
                SHOW_INTERSTITIAL -> interstitialUnit.show(
                    arg as? Activity,
                    extra as? AdCallback,
                    true
                )
                SHOW_REWARDED -> rewardedUnit.show(
                    arg as? Activity,
                    extra as? AdCallback,
                    false
                )
                PERFORM_INIT_COMPLETE -> {
                    val configuration = InitialConfiguration(null, this@MediationManagerImpl)
                    // next is read before the callback runs, and each call is wrapped in
                    // try/catch, so one listener that throws is logged and the rest are still
                    // called.
                    var node = initListeners.root
                    while (node != null) {
                        val next = node.next
                        try {
                            node.value.onCASInitialized(configuration)
                        } catch (e: Throwable) {
                            Log.e("CAS", "From event", e)
                        }
                        node = next
                    }
                    // Clearing the listeners afterwards means each one is notified of successful
                    // initialization only once.
                    initListeners.clear()
                }
                COMPLETE_INITIALIZATION -> completeInitialization()
                ENABLE_APP_RETURN_ADS -> AppServices.setReturnAdsHolder(
                    AdCallbackHolder(
                        this@MediationManagerImpl,
                        arg as AdCallback
                    )
                )
                DISABLE_APP_RETURN_ADS -> {
                    // The holder is removed only when it has no owner or belongs to this manager,
                    // so return ads enabled by another manager stay active.
                    val holder: AdCallbackHolder? = AppServices.getReturnAdsHolder()
                    val owner = holder?.getManager()
                    if (owner == null || owner == this@MediationManagerImpl) {
                        AppServices.setReturnAdsHolder(null)
                    }
                }
                // Does nothing when no return-ads holder is set.
                SKIP_ONE_APP_RETURN_ADS -> AppServices.getReturnAdsHolder()?.skipNext()
                ERROR_INITIALIZATION -> {
                    // Reports the failure through the same listener walk, but the listeners are
                    // kept rather than cleared.
                    val configuration = InitialConfiguration("No connection", this@MediationManagerImpl)
                    var node = initListeners.root
                    while (node != null) {
                        val next = node.next
                        try {
                            node.value.onCASInitialized(configuration)
                        } catch (e: Throwable) {
                            Log.e("CAS", "From event", e)
                        }
                        node = next
                    }
                }
            }
        }

    }

    /**
     * Command codes matched by CommandRunnable.run; each must be unique, because when takes the
     * first branch whose value is equal.
     */
    companion object {
        const val INITIALIZE = 1

        const val LOAD_INTERSTITIAL = 2
        const val LOAD_REWARDED = 3
        const val SHOW_INTERSTITIAL = 4
        const val SHOW_REWARDED = 5

        const val LOAD_BANNER = 11

        const val CHANGE_BANNER_SIZE = 8
        const val CHANGE_ENABLED = 7

        const val PERFORM_INIT_COMPLETE = 15
        const val COMPLETE_INITIALIZATION = 19

        const val ENABLE_APP_RETURN_ADS = 16
        const val DISABLE_APP_RETURN_ADS = 17
        const val SKIP_ONE_APP_RETURN_ADS = 18

        const val ERROR_INITIALIZATION = 20
    }
}
