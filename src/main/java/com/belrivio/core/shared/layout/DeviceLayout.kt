package com.belrivio.core.shared.layout

import com.belrivio.core.shared.exception.InvalidLayoutException
import com.belrivio.core.shared.layout.inflater.ElementFactory
import com.belrivio.core.shared.layout.inflater.InflatableView
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.textprotocol.response.ScreenInfo
import com.soywiz.korio.annotations.Keep

/**
 * DeviceLayout can contains several Screen
 */
@Keep
@Suppress("detekt.TooManyFunctions")
class DeviceLayout : View {

    /**
     * Height of the layout in inches. Default value is 1.54.
     */
    var heightInInch: Double = 1.54
        set(value) {
            // Layout is requested only on a real change, so assigning the same value again costs
            // nothing.
            if (field != value) {
                field = value
                setNeedsLayout()
            }
        }
    /**
     * Width of the layout in inches. Default value is 1.54.
     */
    var widthInInch: Double = 1.54
        set(value) {
            if (field != value) {
                field = value
                setNeedsLayout()
            }
        }

    /**
     * Width of the layout in pixels. Default value is 200.
     */
    var widthPx: Double = 200.0
        set(value) {
            if (field != value) {
                field = value
                setNeedsLayout()
            }
        }

    /**
     * Height of the layout in pixels. Default value is 200.
     */
    var heightPx: Double = 200.0
        set(value) {
            if (field != value) {
                field = value
                setNeedsLayout()
            }
        }

    /**
     * Default value = false
     */
    var isAllowCompatibility: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                setNeedsLayout()
            }
        }

    constructor() : super()

    constructor(attributes: Map<String, String>, subviews: Iterable<InflatableView>, value: String) :
        super(hashMapOf(), subviews, value) {
        name = attributes["name"]
        heightInInch = attributes["height"]?.toDouble() ?: heightInInch
        widthInInch = attributes["width"]?.toDouble() ?: widthInInch
        widthPx = attributes["pxx"]?.toDouble() ?: widthPx
        heightPx = attributes["pxy"]?.toDouble() ?: heightPx
        // Any value other than "true" (case-insensitive) turns compatibility off.
        isAllowCompatibility = attributes["allowCompatibility"]?.toBoolean() ?: false
    }

    constructor(init: DeviceLayout.() -> Unit) : super() {
        init()
    }

    fun getScreens() = subviews.mapNotNull { it as? Screen }

    /**
     * Takes the first flagged screen, while layoutSubviews shows the last flagged one.
     */
    fun getDefaultScreen(): Screen? =
        getScreens().firstOrNull { it.isDefaultScreen == true }

    fun findScreenByName(name: String): Screen? = getScreens().firstOrNull { it.name == name }

    /** @suppress
     * Adds the specified subview
     */
    override fun addSubview(view: InflatableView) {
        // Any non-Screen child fails the whole layout instead of being skipped.
        if (view !is Screen) throw InvalidLayoutException("DeviceLayout should only have Screen as children.")
        super.addSubview(view)
    }

    /**
     * Is the DeviceLayout compatible with the display information of the specified Device
     */
    fun deviceSupported(screenInfo: ScreenInfo): Double {
        // Each term is the smaller value over the larger one, so it is at most 1, and the weights
        // add up to 1.00. Example: width 1.4 against 1.54 gives 0.909 × 0.33 ≈ 0.30; with the rest
        // matching, the total is about 0.97. Without compatibility, only a score above 0.98 maps
        // to 1.0, so this gives 0.0.
        return (fractionalDistance(widthInInch, screenInfo.widthInInch) * 0.33 +
                fractionalDistance(heightInInch, screenInfo.heightInInch) * 0.33 +
                fractionalDistance(heightPx, screenInfo.heightPx) * 0.17 +
                fractionalDistance(widthPx, screenInfo.widthPx) * 0.17)
            .let { if (!isAllowCompatibility) if (it > 0.98) 1.0 else 0.0 else it }
    }

    override fun layoutSubviews() {
        super.layoutSubviews()

        // Display the screen named by the layout manager (success/error screens), else just the
        // last screen with the flag "isDefaultScreen". If it does not exist, display the first one
        val visibleScreen = delegate?.useScreenName?.let { findScreenByName(it) }
            ?: getScreens().findLast { it.isDefaultScreen == true }
            ?: getScreens().firstOrNull()

        // Every other screen is hidden before the chosen one is shown, so at most one stays
        // visible.
        getScreens()
            .filterNot { it == visibleScreen }
            .forEach { it.hidden = true }

        Log.d(TAG, "Layout Subviews. Set frame for screen ${visibleScreen?.hashValue()}")

        visibleScreen?.hidden = false
        // The visible screen takes the whole layout frame.
        visibleScreen?.frame = this@DeviceLayout.frame
    }

    private fun fractionalDistance(number1: Double, number2: Double) = if (number1 < number2)
        number1.div(number2) else number2.div(number1)

    companion object {
        val TAG: String = DeviceLayout::class.simpleName!!
        // Registration runs only once the companion object is initialized. After that, both the
        // class name and "device" build this view.
        init {
            ElementFactory.registerClass(DeviceLayout::class.simpleName!!, ::DeviceLayout)
            ElementFactory.registerClass("device", ::DeviceLayout)
        }
    }
}
