package com.belrivio.core.android.accessibilityservice

import com.belrivio.core.android.awaitReceived
import android.view.accessibility.AccessibilityEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A web page's requests in its BELRIVIO-OUTPUT-ELEMENT field; replies and device events in its BELRIVIO-INPUT-ELEMENT field. */
@RunWith(RobolectricTestRunner::class)
class WebCommunicatorTest : ServiceWithHS50() {
    @Test
    fun webPageRequestGetsItsReplyAndTheDeviceEventsInTheInputField() {
        val request = """[{"type":"DEVICE_REQUEST","id":7,"device":"$dev","action":{"name":"TriggerLEDBurst","data":{"repeat":2,"blue":255}}},""" +
            """{"type":"NWL_VERSION"}]"""
        val start = hs50.received.size
        // the page writes into its output field; the selection change makes the service read it
        showWindow(node("output", WebCommunicator.BELRIVIO_OUTPUT_ID, request), node("input", WebCommunicator.BELRIVIO_INPUT_ID),
            event = AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED)
        expect("output $setText ")
        hs50.awaitReceived("TriggerLEDBurst02.*0000FF", start)
        expect("""input $setText {"type":"ACTION","id":7,"device":"$dev","action":{"name":"TriggerLEDBurst","success":true""")
        expect("""input $setText {"type":"NWL_VERSION","version":""")

        hs50.sendTouch(199, 0)
        expect("""input $setText {"type":"EVENT","device":"$dev","event":{"name":"TouchEvent","data":{"x":200.0,"y":0.0}}}""")
    }
}
