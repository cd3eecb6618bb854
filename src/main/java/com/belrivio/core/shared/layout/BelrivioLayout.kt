/*
 * Picks, at layout time, which of several device-specific layouts to show on the current screen.
 * Instances come from XML through Platform.layoutInflater or from a builder block. deviceLayouts
 * collects the candidates, and layoutSubviews scores them, hides the rest and gives the winner
 * this view's frame.
 */
package com.belrivio.core.shared.layout

import com.belrivio.core.shared.layout.inflater.ElementFactory
import com.belrivio.core.shared.layout.inflater.InflatableView
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.util.Version
import com.soywiz.korio.annotations.Keep
import com.soywiz.korio.serialization.xml.Xml

@Keep
class BelrivioLayout : View {
    companion object {
        init {
            // Registers a constructor reference with ElementFactory under the name
            // "BelrivioLayout" when the class is initialized.
            ElementFactory.registerClass(BelrivioLayout::class.simpleName!!, ::BelrivioLayout)
        }

        @JvmStatic
        fun from(xmlString: String): BelrivioLayout = invoke(xmlString)
        @JvmStatic
        fun from(xml: Xml): BelrivioLayout = invoke(xml)

        @JvmStatic
        operator fun invoke(xmlString: String): BelrivioLayout = Platform.layoutInflater.parse(xmlString)
        @JvmStatic
        operator fun invoke(xml: Xml): BelrivioLayout = Platform.layoutInflater.parse(xml)
    }

    var version: String? = null
    /**
     * A null or empty version gives null; each read builds a new Version.
     */
    val versionObject: Version?
        get() =
            if (!version.isNullOrEmpty()) {
                Version(version!!)
            } else
                null

    constructor()
    constructor(init: BelrivioLayout.() -> Unit) {
        init(this)
    }

    constructor(attributes: Map<String, String>, subviews: Iterable<InflatableView>, value: String) :
            super(attributes, subviews, value) {
        version = attributes["version"]
    }

    /**
     * A direct subview counts if it is a DeviceLayout; otherwise its own DeviceLayout children are
     * used, and deeper levels are not searched.
     */
    val deviceLayouts: List<DeviceLayout>
        get() = subviews.flatMap { layouts ->
            layouts.takeIf { it is DeviceLayout }
                ?.let {
                    listOf(it as DeviceLayout)
                }
                ?: layouts.subviews.filterIsInstance<DeviceLayout>().toList()
        }

    override fun layoutSubviews() {
        super.layoutSubviews()

        var maxSpecifityFound = 0.0
        val desiredLayout = deviceLayouts.filter {
            // Throws if currentDevice or its screenInfo is null. Each kept layout scores at least
            // as high as every earlier one, so the last kept has the top score. Scores 0.5, 0.8,
            // 0.8 pick the third, and a score of 0 never wins.
            val specifity = it.deviceSupported(currentDevice!!.screenInfo!!)
            if (specifity > 0.0 && specifity >= maxSpecifityFound) {
                maxSpecifityFound = specifity
                true
            } else {
                false
            }
        }.lastOrNull()
        deviceLayouts.forEach { v ->
            if (v != desiredLayout) {
                v.hidden = true
            }
        }
        desiredLayout?.hidden = false
        desiredLayout?.frame = frame
    }

    override fun toString(): String {
        return "BelrivioLayout(name=$name,version=$version)"
    }
}
