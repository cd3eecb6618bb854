/*
 * Turns a text into an ActionPackage of ordered actions for one field. When the device is a
 * BELRIVIOHidDeviceImpl with allowHid, each character listed in HIDAction.characters becomes a
 * separate HIDAction, and the text between those characters becomes InputActions. Otherwise the
 * listed characters are removed and the rest becomes a single InputAction.
 */
package com.belrivio.core.android.accessibilityservice.actions

import android.view.accessibility.AccessibilityNodeInfo
import com.belrivio.core.android.device.BELRIVIOHidDeviceImpl
import com.belrivio.core.shared.device.BELRIVIODevice
import java.util.LinkedList
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

object ActionCreator {
    fun createActionPackage(device: BELRIVIODevice, field: AccessibilityNodeInfo?, text: String): ActionPackage {
        return ActionPackage(createSubActions(LinkedList(), device, field, text))
    }

    private fun createSubActions(actions: LinkedList<IAction>, device: BELRIVIODevice, field: AccessibilityNodeInfo?, text: String): LinkedList<IAction> {
        // An empty segment adds nothing, so adjacent HID characters produce no empty InputAction
        // between them.
        if (text.isEmpty()) {
            return actions
        }

        // indexOfAny returns -1 when none of the listed characters occurs in the text.
        val index = text.indexOfAny(HIDAction.characters)

        if (index >= 0 && device is BELRIVIOHidDeviceImpl && device.allowHid) {
            // Handling the left part, then the character, then the right part keeps the original
            // order: a listed character at index 2 of "abXcd" yields Input("ab"), HID('X'),
            // Input("cd").
            createSubActions(actions, device, field, text.substring(0, index))
            actions.add(HIDAction(device, text[index]))
            createSubActions(actions, device, field, text.substring(index + 1, text.length))

            return actions
        }

        var inputText = text

        for (c in HIDAction.characters) {
            inputText = inputText.replace(c.toString(), "")
        }

        // A null field gives a null id, which does not equal the string. The JSON barcode uses the
        // original text, so it still contains any characters stripped above.
        if (field?.viewIdResourceName.equals("BELRIVIO-INPUT-ELEMENT", true)) {
            inputText = buildJsonObject {
                put("type", "Event")
                put("name", "ScanEvent")
                put("device", device.address.toString())
                putJsonObject("parameters") {
                    put("barcode", text)
                }
            }.toString()
        }

        actions.add(InputAction(field, inputText))

        return actions
    }
}
