/*
 * Container view that accepts only DeviceLayout children, created from inflated attributes, from a
 * builder block or empty. It registers itself with the element factory under its class name.
 */
package com.belrivio.core.shared.layout

import com.belrivio.core.shared.exception.InvalidLayoutException
import com.belrivio.core.shared.layout.inflater.ElementFactory
import com.belrivio.core.shared.layout.inflater.InflatableView
import com.soywiz.korio.annotations.Keep

@Keep
/**
 * Allow to declare layouts using xml.
 * Only accepts DeviceLayout as children.
 **/
class DeviceLayouts : View {
    constructor() : super()

    /**
     * Runs init after the base constructor, so any children it adds go through the type check.
     */
    constructor(init: DeviceLayouts.() -> Unit) : this() {
        init()
    }

    /**
     * Unlike DeviceLayout, this hands the attributes on to the base view unchanged.
     */
    constructor(attributes: Map<String, String>, subviews: Iterable<InflatableView>, value: String) :
        super(attributes, subviews, value)

    /** @suppress
     * Adds the specified subview
     */
    override fun addSubview(view: InflatableView) {
        // Any other child type fails here, before it reaches the base list.
        if (view !is DeviceLayout) throw InvalidLayoutException("DeviceLayouts should only have device as children.")
        super.addSubview(view)
    }

    companion object {
        /**
         * Runs once, when the class is first initialized.
         */
        init {
            // Register Devices
            ElementFactory.registerClass(DeviceLayouts::class.simpleName!!, ::DeviceLayouts)
        }
    }
}
