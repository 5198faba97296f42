/*
 * Hosts a single banner ad as the first child of a custom ViewGroup, loads ads through a
 * MediationManagerImpl and refreshes them on a countdown while the view is shown. Loading starts
 * in tryLoadAd, which posts a LOAD_BANNER command; the result comes back through onBannerReady or
 * onFailedToLoad. Content is then shown on the main thread by showLoadedContent, which calls
 * updateRefreshState. updateRefreshState posts refreshTrigger every time the view becomes visible
 * and stops it when hidden, while handleVisibleActionLoop decides each tick whether to keep
 * counting, prepare or reload. Failures and swaps of content go through handleAdFailure and
 * ContentTask so that destroying and reloading happen on the main thread.
 */
package com.cleversolutions.internal.impl

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.android.R
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.bidding.MessageBuilder
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import com.cleversolutions.internal.bidding.LogMessage
import com.cleversolutions.internal.content.AdContent
import com.cleversolutions.internal.lastpagead.LastPageAd
import com.cleversolutions.internal.mediation.AdContentCallback
import com.cleversolutions.internal.services.AppServices
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

open class BannerView : ViewGroup, AdContentCallback, AdPaidCallback {

    // Set when the refresh of a medium rectangle is deferred until the view is hidden
    private var canLoadAd = false
    /**
     * True from tryLoadAd until content is shown, a failure arrives or destroy runs; requestLoad
     * checks it so a second load is not started while one is pending.
     */
    private var loading = false

    private var refreshJob: CASJob? = null
    /**
     * Remaining refresh ticks for the shown ad; it is reset to refreshInterval when content is
     * shown and goes below zero once the interval has elapsed.
     */
    private var refreshCountdown = -1
    /**
     * Negative means the refreshInterval getter falls back to CAS.settings.bannerRefreshInterval;
     * any value from the setter, including 0, overrides it.
     */
    private var refreshRemoteInterval = -1
    /**
     * Built with a WeakReference to this view and posted by updateRefreshState as refreshJob.
     */
    private val refreshTrigger: RefreshTrigger

    private var size: AdSize? = null
    private var adContent: AdContent? = null
    private var manager: MediationManagerImpl? = null
    private var listener: AdViewListener? = null

    /**
     * Set when onBannerReady accepts content and cleared in showLoadedContent, so isAdReady
     * already reports true while the show task waits on the main thread.
     */
    private val contentReady = AtomicBoolean()

    /**
     * A manager that is not a MediationManagerImpl is stored as null, so getManager later falls
     * back to CAS.manager.
     */
    constructor(context: Context, manager: MediationManager?) : this(context, null, 0) {
        this.manager = manager as? MediationManagerImpl
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CASBannerView, defStyleAttr, 0)
            // Attribute values 1 to 5 pick a size; 0 or any other value leaves size null, and
            // getSize then returns AdSize.BANNER.
            when (typedArray.getInt(R.styleable.CASBannerView_bannerSize, 0)) {
                1 -> size = AdSize.getSmartBanner(context)
                2 -> size = AdSize.BANNER
                // In the layout preview the fixed BANNER size is used instead of the adaptive one.
                3 -> size = if (isInEditMode) AdSize.BANNER else AdSize.getAdaptiveBannerInScreen(context)
                4 -> size = AdSize.LEADERBOARD
                5 -> size = AdSize.MEDIUM_RECTANGLE
            }
            typedArray.recycle()
        }
        refreshTrigger = RefreshTrigger(WeakReference(this))
        if (isInEditMode) {
            // In the Layout mode show placeholder label
            val label = TextView(context)
            label.setBackgroundColor(Color.rgb(0, 196, 147))
            label.setTextColor(Color.BLACK)
            label.text = "CAS Banner View"
            label.gravity = Gravity.CENTER
            val labelSize = size ?: AdSize.BANNER
            // An adaptive size has its label stretched to the full display width; fixed sizes use
            // their own pixel width.
            val width = if (labelSize.isAdaptive) context.resources.displayMetrics.widthPixels else labelSize.widthPixels(context)
            addView(label, width, labelSize.heightPixels(context))
        }
    }

    /**
     * Autoload is on by default unless CAS.settings.loadingMode equals 5.
     */
    open var isAutoloadEnabled: Boolean = CAS.settings.loadingMode != 5

    /**
     * Read by onLayout to place the child; the setter requests a new layout so a change is applied
     * at once.
     */
    var gravity: Int = Gravity.CENTER
        set(value) {
            field = value
            requestLayout()
        }

    open fun getSize(): AdSize {
        return size ?: AdSize.BANNER
    }

    /**
     * A different size drops the current ad through handleAdFailure with code 1001, which reloads
     * only when autoload is on. The same size just starts a load if nothing is ready.
     */
    open fun setSize(newSize: AdSize) {
        val changed = getSize() != newSize
        this.size = newSize
        if (changed) {
            // Delegate destroy and processing handles to main thread
            handleAdFailure(1001, isAutoloadEnabled)
        } else if (!isAdReady() && isAutoloadEnabled) {
            val sizeValue = getSize().let { "${it.width}x${it.height}" }
            if (AppServices.isLogEnabled()) {
                Log.println(
                    Log.VERBOSE, "CAS",
                    LogMessage.build("BannerView", " [", sizeValue, "] ", "Try load ad after Size changed")
                )
            }
            requestLoad()
        }
    }

    open var refreshInterval: Int
        get() = if (refreshRemoteInterval < 0) CAS.settings.bannerRefreshInterval else refreshRemoteInterval
        set(value) {
            // Values below 6 are stored as 0, so 5 gives 0 and 30 gives 30. A raw 0 cancels the
            // running refresh job; other values restart the countdown at the stored interval.
            val interval = if (value < 6) 0 else value
            refreshRemoteInterval = interval
            if (value == 0) {
                refreshJob?.cancel()
                refreshJob = null
            } else {
                refreshCountdown = interval
            }
        }

    open fun getAdListener(): AdViewListener? = listener

    open fun setAdListener(listener: AdViewListener?) {
        this.listener = listener
    }

    open fun getManager(): MediationManager? {
        // The lookup is repeated on each call while no MediationManagerImpl has been found.
        if (manager == null) {
            val mediation = CAS.manager
            manager = if (mediation is MediationManagerImpl) mediation else null
        }
        return manager
    }

    open fun setManager(manager: MediationManager?) {
        // Nothing happens when the same manager is passed again; a new one triggers a load only if
        // no ad is ready and autoload is on.
        if (this.manager != manager) {
            this.manager = manager as? MediationManagerImpl
            if (!isAdReady() && isAutoloadEnabled) {
                val sizeValue = getSize().let { "${it.width}x${it.height}" }
                if (AppServices.isLogEnabled()) {
                    Log.println(
                        Log.VERBOSE, "CAS",
                        LogMessage.build("BannerView", " [", sizeValue, "] ", "Try load ad after Mediation manager changed")
                    )
                }
                requestLoad()
            }
        }
    }

    /**
     * Posts a task to the main thread that notifies the listener about the failure.
     */
    internal fun onBannerEmpty(error: AdError) {
        loading = false
        // Ignore if already loaded banner
        if (adContent == null) {
            CASHandler.main(ContentTask(error = error))
        }
    }

    /**
     * Returns 1002 when no MediationManagerImpl is available, otherwise -1 after posting the load
     * command with the current content. The refresh job is cancelled first so the countdown cannot
     * start another load meanwhile.
     */
    internal fun tryLoadAd(): Int {
        val manager = getManager() as? MediationManagerImpl ?: return 1002
        refreshJob?.cancel()
        refreshJob = null
        loading = true
        val sizeValue = getSize().let { "${it.width}x${it.height}" }
        if (AppServices.isLogEnabled()) {
            Log.println(
                Log.VERBOSE, "CAS",
                LogMessage.build("BannerView", " [", sizeValue, "] ", "Load next ad")
            )
        }
        CASHandler.post(manager.CommandRunnable(MediationManagerImpl.LOAD_BANNER, this, adContent))
        return -1
    }

    open fun loadNextAd() {
        val error = tryLoadAd()
        // Any code of zero or more is a failure and is reported through onBannerEmpty, which
        // notifies the listener only when no ad is shown.
        if (error > -1) {
            if (error == 1002) {
                Log.w("CAS", "BannerViewLoad ad ignored because CAS are not initialized yet")
            }
            onBannerEmpty(AdError(error))
        }
    }

    /**
     * One step of the refresh countdown. Returns false when the refresh loop should stop.
     */
    internal fun handleVisibleActionLoop(): Boolean {
        // While AppServices reports a pause the countdown is frozen, but true is still returned so
        // the loop keeps running.
        if (!AppServices.isPaused()) {
            val manager = getManager()
            if (manager != null && !manager.isEnabled(AdType.Banner)) {
                val sizeValue = getSize().let { "${it.width}x${it.height}" }
                if (AppServices.isLogEnabled()) {
                    Log.println(
                        Log.VERBOSE, "CAS",
                        LogMessage.build("BannerView", " [", sizeValue, "] ", "Refresh ad job canceled: Banner manager is disabled")
                    )
                }
                // The current ad is dropped and a reload is requested because autoload is passed
                // as true.
                handleAdFailure(1002, true)
                return false
            }
            val ad = adContent
            if (ad == null) {
                val sizeValue = getSize().let { "${it.width}x${it.height}" }
                if (AppServices.isLogEnabled()) {
                    Log.println(
                        Log.VERBOSE, "CAS",
                        LogMessage.build("BannerView", " [", sizeValue, "] ", "Refresh ad job canceled: Banner ad wrapper is lost")
                    )
                }
                return false
            }
            if (!ad.isRefreshPaused()) {
                // Intervals below 5 stop the loop. The setter never stores 1 to 5, so this catches
                // a stored 0 or a small global setting.
                if (refreshInterval < 5) {
                    val sizeValue = getSize().let { "${it.width}x${it.height}" }
                    if (AppServices.isLogEnabled()) {
                        Log.println(
                            Log.VERBOSE, "CAS",
                            LogMessage.build("BannerView", " [", sizeValue, "] ", "Refresh ad job canceled by user configuration")
                        )
                    }
                    return false
                }
                // With an interval of 30 the countdown starts at 30, and prepareRefresh runs on
                // the tick that brings it down to 15.
                if (--refreshCountdown == refreshInterval / 2) {
                    ad.prepareRefresh()
                }
                // With an interval of 30 the reload is due on the 31st tick, when the countdown
                // reaches -1.
                if (refreshCountdown < 0) {
                    // A medium rectangle is not replaced while shown; canLoadAd defers the load
                    // until updateRefreshState sees the view hidden.
                    if (getSize() == AdSize.MEDIUM_RECTANGLE) {
                        canLoadAd = true
                        return false
                    }
                    requestLoad()
                    return false
                }
            }
        }
        return true
    }

    /**
     * The view is hidden and its content is detached and destroyed; the field is cleared first so
     * callbacks no longer see this content.
     */
    open fun destroy() {
        visibility = GONE
        loading = false
        val ad = adContent
        if (ad != null) {
            adContent = null
            ad.detachContainer(this)
            ad.destroy()
        }
    }

    open fun isAdReady(): Boolean {
        return adContent != null || contentReady.get()
    }

    /**
     * The cast assumes this instance is a CASBannerView; otherwise it throws ClassCastException.
     */
    override fun onAdRevenuePaid(ad: AdStatusHandler) {
        getAdListener()?.onAdViewPresented(this as CASBannerView, ad)
    }

    override fun onClicked() {
        getAdListener()?.onAdViewClicked(this as CASBannerView)
    }

    override fun onLoaded(agent: MediationAgent) {
        val ad = adContent
        // Only the agent of the current content counts; a ContentTask with no arguments shows
        // adContent again on the main thread.
        if (agent == ad?.agent) {
            CASHandler.main(ContentTask())
        }
    }

    // Callback on network failed Ad loading
    override fun onFailedToLoad(agent: MediationAgent) {
        loading = false
        agent.log("The ad has ended, the next ad is loading.")
        // The agent's load listener is removed so it reports no further results here; then the
        // current ad is dropped and reloaded if autoload is on.
        agent.setLoadListener(null)
        handleAdFailure(1001, isAutoloadEnabled)
    }

    // Callback on network loaded and ready to show Ad
    internal fun onBannerReady(newContent: AdContent) {
        // While other content is still waiting to be shown, new content from a LastPageAd agent is
        // ignored and does not replace it.
        if (contentReady.getAndSet(true) && newContent.agent is LastPageAd) {
            return
        }
        val ad = adContent
        // The old content's callbacks are removed so it can no longer report clicks or revenue to
        // this view.
        if (ad != null) {
            ad.contentCallback = null
            ad.adCallback = null
        }
        newContent.contentCallback = this
        newContent.adCallback = this
        CASHandler.main {
            showLoadedContent(newContent)
        }
    }

    /**
     * With an ad shown, the field is cleared at once and a ContentTask destroys the ad on the main
     * thread, then reloads or reports the error. With no ad, a load is requested only when
     * autoload is on.
     */
    private fun handleAdFailure(error: Int, autoload: Boolean) {
        val ad = adContent
        if (ad != null) {
            adContent = null
            CASHandler.main(ContentTask(ad, AdError(error), autoload))
        } else if (autoload) {
            val sizeValue = getSize().let { "${it.width}x${it.height}" }
            if (AppServices.isLogEnabled()) {
                Log.println(
                    Log.VERBOSE, "CAS",
                    LogMessage.build("BannerView", " [", sizeValue, "] ", "Try load ad after current ad destroyed")
                )
            }
            requestLoad()
        }
    }

    private fun requestLoad() {
        if (loading) {
            val sizeValue = getSize().let { "${it.width}x${it.height}" }
            if (AppServices.isLogEnabled()) {
                Log.println(
                    Log.VERBOSE, "CAS",
                    LogMessage.build("BannerView", " [", sizeValue, "] ", "Already loading")
                )
            }
            return
        }

        // Try load from manage controlled thread
        tryLoadAd()
    }

    /**
     * Runs on the main thread. The old content is destroyed only when different, so showing the
     * same content again just resets the state.
     */
    private fun showLoadedContent(ad: AdContent) {
        contentReady.set(false)
        if (adContent != ad) {
            adContent?.also {
                it.detachContainer(this)
                it.destroy()
            }
            adContent = ad
        }
        loading = false
        canLoadAd = false
        ad.markShown()

        // The countdown is reset only for a positive interval; otherwise it keeps its previous
        // value.
        if (refreshInterval > 0) {
            refreshCountdown = refreshInterval
            val sizeValue = getSize().let { "${it.width}x${it.height}" }
            if (AppServices.isLogEnabled()) {
                Log.println(
                    Log.VERBOSE, "CAS",
                    LogMessage.build(
                        "BannerView", " [", sizeValue, "] ",
                        "The ad refresh interval has been reset"
                    )
                )
            }
        }
        // An exception from the listener is logged, so updateRefreshState still runs afterwards.
        try {
            getAdListener()?.onAdViewLoaded(this as CASBannerView)
        } catch (th: Throwable) {
            ErrorLogger.log(th, MessageBuilder.build("BannerViewOn Banner ready", ": "), "CAS", th)
        }
        updateRefreshState()
    }

    /**
     * Tracks the window visibility from onWindowVisibilityChanged; isShown alone covers only the
     * view hierarchy.
     */
    private var isWindowVisible = true

    final override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        isWindowVisible = visibility == VISIBLE
        updateRefreshState()
    }

    final override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        updateRefreshState()
    }

    /**
     * Called on every visibility change and after showing content; it starts the refresh job when
     * the view is visible and stops it when hidden.
     */
    private fun updateRefreshState() {
        if (isWindowVisible && isShown) {
            val ad = adContent
            val manager = getManager()
            if (manager != null && !manager.isEnabled(AdType.Banner)) {
                // This calls tryLoadAd directly and does not check the loading flag.
                tryLoadAd()
            } else if (ad != null && ad.isReadyFor(this)) {
                if (refreshInterval >= 5 && ad.isPresentable) {
                    if (refreshJob?.isActive != true) {
                        // A countdown that is already negative ended before the view was hidden,
                        // so the impression counts as done and a new ad is loaded.
                        if (refreshCountdown < 0) {
                            val sizeValue = getSize().let { "${it.width}x${it.height}" }
                            if (AppServices.isLogEnabled()) {
                                Log.println(
                                    Log.VERBOSE, "CAS",
                                    LogMessage.build("BannerView", " [", sizeValue, "] ", "Refresh job restored but impression already done.")
                                )
                            }
                            requestLoad()
                            return
                        }
                        // The first tick of refreshTrigger runs one second later.
                        refreshJob = CASHandler.post(1000L, refreshTrigger)
                    }
                } else {
                    // With refresh off or the ad not presentable, prepareRefresh is scheduled
                    // after ten seconds and any running job is stopped.
                    CASHandler.main(10000L) {
                        ad.prepareRefresh()
                    }
                    refreshJob?.cancel()
                    refreshJob = null
                }
            } else if (isAutoloadEnabled) {
                val sizeValue = getSize().let { "${it.width}x${it.height}" }
                if (AppServices.isLogEnabled()) {
                    Log.println(
                            Log.VERBOSE, "CAS",
                            LogMessage.build("BannerView", " [", sizeValue, "] ", "Try load ad after container view presented but Ad not ready")
                    )
                }
                requestLoad()
            } else {
                // With autoload off and no ready ad the listener is told about error 1001, unless
                // content is shown.
                onBannerEmpty(AdError(1001))
            }
        } else {
            // While hidden, no countdown runs and the content is detached from this container.
            refreshJob?.cancel()
            refreshJob = null
            adContent?.detachContainer(this)
            // A deferred medium rectangle reload happens here once the view is hidden and the
            // current ad is presentable.
            if (canLoadAd && refreshInterval > 0) {
                adContent?.takeIf { it.isPresentable }?.also {
                    canLoadAd = false
                    val sizeValue = getSize().let { "${it.width}x${it.height}" }
                    if (AppServices.isLogEnabled()) {
                        Log.println(
                                Log.VERBOSE, "CAS",
                                LogMessage.build("BannerView", " [", sizeValue, "] ", "Try load new ad on hidden")
                        )
                    }
                    requestLoad()
                }
            }
        }
    }

    /**
     * Posted to the main thread. It destroys the given content, then reloads or reports the error;
     * with no error it shows the current adContent again.
     */
    private inner class ContentTask(
            private val content: AdContent? = null,
            private val error: AdError? = null,
            private val reload: Boolean = false
    ) : Runnable {

        override fun run() {
            content?.also {
                it.detachContainer(this@BannerView)
                it.destroy()
            }
            error?.also {
                if (reload) {
                    tryLoadAd()
                } else {
                    getAdListener()?.onAdViewFailed(this@BannerView as CASBannerView, it)
                }
            } ?: adContent?.also { showLoadedContent(it) }
        }
    }

    final override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Only the first child is placed, because the view hosts a single ad child.
        val child = getChildAt(0)
        if (child != null && child.visibility != GONE) {
            val w = child.measuredWidth
            val h = child.measuredHeight
            val childTop: Int
            when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.CENTER_VERTICAL -> {
                    // Example: height 100 with no padding and a child of 50 gives a top of 25; the
                    // space is clamped at 0 when the child is taller.
                    val space = Math.max(0, b - t - paddingTop - paddingBottom - h)
                    childTop = paddingTop + space / 2
                }
                Gravity.BOTTOM -> childTop = paddingTop + b - t - h
                else -> childTop = paddingTop
            }
            var childLeft = paddingLeft
            when (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.CENTER_HORIZONTAL -> {
                    val space = Math.max(0, r - l - paddingLeft - paddingRight - w)
                    childLeft += space / 2
                }
                Gravity.RIGHT -> childLeft = r - l - w
            }
            child.layout(childLeft, childTop, childLeft + w, childTop + h)
        }
    }

    final override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width: Int
        var height: Int
        // The child is measured with this view's own specs, so its size is bounded by the parent's
        // limits.
        val child = getChildAt(0)
        if (child != null && child.visibility != GONE) {
            // Measure child view size
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            width = child.measuredWidth
            height = child.measuredHeight
        } else {
            // Child not shown: use the banner size
            val size = getSize()
            width = size.widthPixels(context)
            height = size.heightPixels(context)
        }
        // Respect the suggested minimum sizes
        width = Math.max(width, suggestedMinimumWidth)
        height = Math.max(height, suggestedMinimumHeight)
        // resolveSize clamps the wanted size to an AT_MOST limit or replaces it with an EXACTLY
        // size.
        val w = resolveSize(width, widthMeasureSpec)
        val h = resolveSize(height, heightMeasureSpec)
        setMeasuredDimension(w, h)
    }
}
