/*
 * Shows the battery level as text in a cell, such as "85 %", filled from the current device on
 * attach and rewritten on every state-of-charge event. Outside writes to value are blocked, so
 * updates go through the inherited setter.
 */
package com.belrivio.core.shared.layout.element

import com.belrivio.core.shared.exception.InvalidOperationException
import com.belrivio.core.shared.layout.inflater.ElementFactory
import com.belrivio.core.shared.layout.inflater.InflatableView
import com.belrivio.core.shared.textprotocol.event.BatterySOCChangedEvent
import com.belrivio.core.shared.textprotocol.event.Event
import com.soywiz.korio.annotations.Keep

@Keep
class BatteryPercent : Cell {

    override var value: String
        get() = super.value
        set(newValue) {
            if(newValue.isNotEmpty()){
                throw InvalidOperationException("You're not allowed to set the value attribute on the batteryPercent element.")
            }
        }

    constructor(): super() {
    }

    constructor(init: BatteryPercent.() ->Unit):super(){
        init.invoke(this)
    }

    constructor(attributes: Map<String, String>, subviews: Iterable<InflatableView>,
                value: String) : super(attributes, subviews, value)

    companion object {
        init {
            ElementFactory.registerClass(BatteryPercent::class.simpleName!!, ::BatteryPercent)
        }
    }

    override fun didAttach(){
        // With no current device the text becomes "null %".
        super.value = "${currentDevice?.batteryLevel} %"
    }
    override fun didReceiveEvent(event: Event) {
        super.didReceiveEvent(event)
        // Unlike Battery, this updates on every event, whether or not the layout is active or the
        // level changed.
        if(event is BatterySOCChangedEvent){
            super.value = "${event.batteryLevel} %"
        }

    }
}
