/*
 * Contract for sending named events, key/value properties and errors to an analytics backend, and
 * for reporting which host OperatingSystem it runs on. The companion holds the event names callers
 * pass to trackEvent. BuildInfo.ComponentInfo writes its package and version through the String
 * setter.
 */
package com.belrivio.core.shared.platform

interface AnalyticsInterface {
    val operatingSystem: OperatingSystem

    /**
     * Properties are optional and default to null, so a bare event name is a valid call.
     */
    fun trackEvent(name: String, properties: Map<String, String>? = null)
    /**
     * The operator overloads let callers write analytics["key"] = value for String, Int and
     * Boolean values alike.
     */
    operator fun set(key: String, value: String)
    operator fun set(key: String, value: Int)
    operator fun set(key: String, value: Boolean)

    fun handleError(t: Throwable)

    companion object {
        const val EVENT_DEVICE_CONNECTED = "DEVICE_CONNECTED"
        const val EVENT_DEVICE_DISCONNECTED = "DEVICE_DISCONNECTED"
        // The sent string contains "_MESSAGE_", which the constant name lacks, so backend queries
        // must use the value and not the name.
        const val EVENT_WRONG_BARCODE_DELIVERED = "WRONG_BARCODE_MESSAGE_DELIVERED"
        const val EVENT_CORRECT_BARCODE_DELIVERED = "CORRECT_BARCODE_MESSAGE_DELIVERED"

        const val SEND_ELEMENT_TO_DEVICE = "SEND_ELEMENT_TO_DEVICE"
        const val SEND_ELEMENT_TO_DEVICE_FAILED = "SEND_ELEMENT_TO_DEVICE_FAILED"

        const val SLOW_PACKET = "SLOW_PACKET"
        const val ACK_ERROR = "ACK_ERROR"
        const val RECEIVE_ERROR = "RECEIVE_ERROR"
        // The value says "PARSE_OR_EXECUTE", so it covers more than the constant name suggests.
        const val RESPONSE_PARSE_ERROR = "RESPONSE_PARSE_OR_EXECUTE_ERROR"
        const val REQUEST_RETRY_ERROR = "REQUEST_RETRY_ERROR"

        const val REQUEST_RSSI_FAILED = "REQUEST_RSSI_FAILED"
        const val CONNECTION_MANAGER_DESTROYED = "CONNECTION_MANAGER_DESTROYED"
        const val BLE_DISCONNECTED = "BLE_DISCONNECTED"
        const val BLE_DISCONNECTED_BLACKLISTED = "BLE_DISCONNECTED_BLACKLISTED"
        const val BLE_PHY_UPDATED = "BLE_PHY_UPDATED"
        const val BLE_WRITE_FAILED = "BLE_WRITE_FAILED"
        const val BLE_READ_FAILED = "BLE_READ_FAILED"
        // The value drops the "REQUEST_" prefix of the constant name.
        const val REQUEST_MTU_UPDATE_FAILED = "MTU_UPDATE_FAILED"
        const val FINISH_UPDATE_FIELDS = "FINISH_UPDATE_FIELDS"
        const val UPDATE_SCREEN_INFO = "UPDATE_SCREEN_INFO"
        const val TERMINATOR_CHANGED = "TERMINATOR_CHANGED"

        const val EXTRACT_FIRMWARE = "EXTRACT_FIRMWARE"
        const val SEND_FIRMWARE_UPDATE = "SEND_FIRMWARE_UPDATE"
    }
}
