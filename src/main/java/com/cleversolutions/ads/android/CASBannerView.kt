/*
 * The public banner view for apps. Each constructor passes straight to BannerView: the
 * Context-only form passes no attributes and style 0, and one form binds a given manager, which
 * may be null.
 */
package com.cleversolutions.ads.android

import android.content.Context
import android.util.AttributeSet
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.internal.impl.BannerView

open class CASBannerView : BannerView {
    constructor(context: Context) : super(context, null, 0)
    constructor(context: Context, manager: MediationManager?) : super(context, manager)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
