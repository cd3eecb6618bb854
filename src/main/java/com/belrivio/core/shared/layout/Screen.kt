/*
 * A screen inside a DeviceLayout that holds at most one StaticElements child and stretches it over
 * the screen's own frame.
 */
package com.belrivio.core.shared.layout

import com.belrivio.core.shared.layout.inflater.ElementFactory
import com.belrivio.core.shared.layout.inflater.InflatableView
import com.soywiz.korio.annotations.Keep

@Keep
class Screen : View {
    companion object {
        init {
            ElementFactory.registerClass(Screen::class.simpleName!!, ::Screen)
        }
    }

    var isDefaultScreen: Boolean = false

    constructor()
    constructor(init: Screen.() -> Unit) {
        init(this)
    }

    constructor(attributes: Map<String, String>, subviews: Iterable<InflatableView>, value: String) : super(attributes, subviews, value) {
        // Only "true", in any letter case, sets the flag; an absent or other value leaves it
        // false.
        isDefaultScreen = attributes["default"]?.toBoolean() ?: false
    }

    override fun addSubview(view: InflatableView) {
        // A second child, or any child that is not StaticElements, is rejected with
        // IllegalArgumentException.
        if (view is StaticElements && subviews.isEmpty()) {
            super.addSubview(view)
        } else {
            throw IllegalArgumentException("Only one StaticElements is allowed child of Screen.")
        }
    }

    override fun layoutSubviews() {
        super.layoutSubviews()
        if (subviews.isNotEmpty()) {
            val staticElements = subviews[0]
            staticElements.frame = frame
        }
    }
}

/**
 * Builder helper: creates a Screen from the block and adds it to this DeviceLayout.
 */
fun DeviceLayout.screen(init: Screen.() -> Unit) {
    addSubview(Screen(init))
}
