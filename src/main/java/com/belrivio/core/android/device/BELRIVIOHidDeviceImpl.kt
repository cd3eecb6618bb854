/*
 * Adds a keyboard-style mode to a BLE scanner device. Single characters are written to a dedicated
 * GATT characteristic, and a notification on a second characteristic counts as the
 * acknowledgement. shouldConnectHID() decides whether the mode is wanted from the scanner's
 * initial request, the barcode rules and prefersHIDMode, and that decision is written back to the
 * scan result before connecting and whenever the rules or the preference change. After the base
 * connection setup, initConnectionFromBleServiceAsync finds both characteristics and subscribes to
 * acknowledgements, and sendHID works only once that is done and a bond exists. Pending writes
 * share a locked FIFO of deferreds: sendHID appends, each notification completes the head, and a
 * failed write removes its own entry.
 */
package com.belrivio.core.android.device

import android.bluetooth.BluetoothGattCharacteristic
import com.belrivio.core.android.accessibilityservice.actions.HIDAction
import com.belrivio.core.android.bluetooth.BLEScanResult
import com.belrivio.core.android.bluetooth.DeviceBluetoothService
import com.belrivio.core.shared.data.AtomicVar
import com.belrivio.core.shared.device.CompatibilityIssue
import com.belrivio.core.shared.device.BELRIVIODeviceDelegate
import com.belrivio.core.shared.device.BELRIVIODeviceImpl
import com.belrivio.core.shared.device.BELRIVIODeviceScanner
import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener
import com.belrivio.core.shared.exception.InvalidStateException
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.uart.UARTServiceInterface
import com.belrivio.ruleExecutor.BarcodeRules
import com.soywiz.klock.TimeSpan
import com.soywiz.klock.seconds
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred

public class BELRIVIOHidDeviceImpl public constructor(
    deviceScanner: BELRIVIODeviceScanner,
    scanRecord: BELRIVIODeviceScannerListener.SearchScanResult,
    delegate: BELRIVIODeviceDelegate? = null
) : BELRIVIODeviceImpl(deviceScanner, scanRecord, delegate) {
    public companion object {
        public val TAG: String = BELRIVIOHidDeviceImpl::class.simpleName!!

        internal val HID_CHAR_UUID: UUID = UUID.fromString("569a4050-b87f-490c-92cb-11ba5ea5167c")
        internal val HID_ACK_CHAR_UUID: UUID = UUID.fromString("569a4051-b87f-490c-92cb-11ba5ea5167c")
        /**
         * Acknowledgement wait per pending write; sendHID multiplies it by the queue length.
         */
        public val HID_TIMEOUT: TimeSpan = 2.seconds

        // Maps special key characters to the control characters written to the HID characteristic
        public val HID_CHAR_TRANSLATION: Map<Char, Char> = mapOf(
            '\ue013' to '\r',
            '\ue015' to '\t'
        )
    }

    /**
     * True only once both characteristics were found during setup and the service reports a bond;
     * a null service counts as false.
     */
    public override val allowHid: Boolean
        get() = hidChar != null && ackChar != null && deviceService?.isBonded ?: false

    public override var barcodeRules: BarcodeRules?
        get() = super.barcodeRules
        set(value) {
            // New rules may change rulesNeedHID(), so the scan result's flag is refreshed right
            // after the base setter stores them.
            super.barcodeRules = value
            (this.scanRecord as? BLEScanResult)?.shouldCreateHidDevice = shouldConnectHID()
        }

    // What the scanner asked for; the setters overwrite the scan result's flag with shouldConnectHID().
    private val scannerWantsHID = (scanRecord as? BLEScanResult)?.shouldCreateHidDevice ?: false

    public var prefersHIDMode: Boolean = false
        set(value) {
            field = value
            (this.scanRecord as? BLEScanResult)?.shouldCreateHidDevice = shouldConnectHID()
        }

    internal var hidChar: BluetoothGattCharacteristic? = null
    internal var ackChar: BluetoothGattCharacteristic? = null
    internal var deviceService: DeviceBluetoothService? = null

    /**
     * Writes awaiting acknowledgement, kept in send order; both the notification listener and
     * sendHID change it, so every access goes through the lock.
     */
    internal var deferredQueue = AtomicVar(arrayListOf<CompletableDeferred<Unit>>())

    public override fun connectAsync(cancellationToken: CancellationToken?): Task<Unit> {
        (this.scanRecord as? BLEScanResult)?.shouldCreateHidDevice = shouldConnectHID()
        // The flag is refreshed first so the scan result carries the current decision into the
        // base connection.
        return super.connectAsync(cancellationToken)
    }

    protected override fun initConnectionFromBleServiceAsync(
        uartService: UARTServiceInterface,
        cancellationToken: CancellationToken
    ): Task<Unit> {
        return Task<Unit> {
            // The base UART setup must finish first, because its connection service supplies the
            // GATT services searched below.
            super.initConnectionFromBleServiceAsync(uartService, cancellationToken).await()

            if (shouldConnectHID()) {
                Log.d(TAG, "HID: initConnectionFromBleServiceAsync")
                // If the connection service is not a DeviceBluetoothService, deviceService stays
                // null and allowHid stays false.
                deviceService = uartService.connectionService as? DeviceBluetoothService
                deviceService?.getSupportedGattServices()
                    ?.await()?.let { services ->
                        if (!cancellationToken.isCancellationRequested) {
                            // The first service holding the UUID wins; the two characteristics are
                            // searched independently, so they may come from different services.
                            hidChar =
                                services.firstNotNullOfOrNull { service -> service.characteristics.firstOrNull { it.uuid == HID_CHAR_UUID } }
                            ackChar =
                                services.firstNotNullOfOrNull { service -> service.characteristics.firstOrNull { it.uuid == HID_ACK_CHAR_UUID } }

                            // Without an acknowledgement characteristic no listener is installed,
                            // allowHid stays false, and sendHID rejects every call.
                            ackChar?.let { acc ->
                                deviceService!!.setCharacteristicNotification(acc, true)
                                deviceService!!.listenForCharacteristic(acc) { _, characteristic ->
                                    val byte = characteristic.value

                                    Log.d(TAG, "Reported ${byte.toString(Charsets.UTF_8)}")

                                    // Each acknowledgement completes the oldest pending HID write
                                    deferredQueue.withLockBlocking {
                                        // An acknowledgement that arrives with nothing pending is
                                        // dropped.
                                        if (size > 0) {
                                            val first = removeAt(0)
                                            first.complete(Unit)
                                        }
                                    }
                                }
                            }

                            Log.d("ConnectFactory", "HID: done initConnectionFromBleServiceAsync With HID Enabled: $allowHid")
                        }
                    }
            }
        }
    }

    /**
     * Lets Java callers omit the cancellation token.
     */
    @JvmOverloads
    public fun sendHID(c: Char, cancellationToken: CancellationToken? = null): Task<Unit> {
        return Task<Unit> {
            if (!allowHid) throw InvalidStateException("Device does not allow HID. Please check allowHid first. Maybe wait for connection setup to finish.")
            val charToWrite = BELRIVIOHidDeviceImpl.HID_CHAR_TRANSLATION.getOrElse(c) { c }
            Log.d(TAG, "Send HID Char ${c} as ${charToWrite}")

            val deferred = CompletableDeferred<Unit>()
            // queueSize counts this write plus every earlier one still awaiting acknowledgement.
            val queueSize = deferredQueue.withLockAsync { add(deferred); size }

            // Example: with two earlier writes unacknowledged, queueSize is 3, so the
            // acknowledgement wait below is capped at 6 seconds.
            try {
                // toByte() keeps only the low 8 bits of the character code.
                deviceService!!.writeCharacteristic(hidChar!!, byteArrayOf(charToWrite.code.toByte()))
                    .cancelOn(cancellationToken)
                    .await()

                // The timeout grows with the number of characters waiting for an acknowledgement
                Task(deferred)
                    .cancelOn(cancellationToken)
                    .cancelAfter(BELRIVIOHidDeviceImpl.HID_TIMEOUT * queueSize, CancellationException("HID timed out. Maybe it's disabled?"))
                    .await()
            } catch (e: Exception) {
                // Removing the entry keeps a later acknowledgement from being credited to this
                // failed write. If an acknowledgement already completed the deferred,
                // completeExceptionally has no effect.
                deferredQueue.withLockBlocking {
                    remove(deferred)
                }
                deferred.completeExceptionally(e)
                throw e
            }
        }
    }

    public override fun compatibilityIssues(): Task<Set<CompatibilityIssue>> {
        return Task {
            val baseIssues = super.compatibilityIssues().await().toMutableSet()
            // The issue is added only when HID is wanted but setup produced no usable
            // characteristics or no bond.
            if (shouldConnectHID() && !allowHid) {
                baseIssues.add(CompatibilityIssue.HID_MODE_UNSUPPORTED)
            }
            return@Task baseIssues
        }
    }

    public fun rulesNeedHID(): Boolean {
        // Missing rules give an empty string, so no character matches and the result is false.
        val barcodeRulesStr = this.barcodeRules?.toString() ?: ""
        var needHid = false
        for (char in HIDAction.characters) {
            val needsHIDForThisChar = barcodeRulesStr.contains(char) || barcodeRulesStr.lowercase().contains("\\u${char.code.toString(16).lowercase()}")
            if (needsHIDForThisChar) {
                needHid = true
                break
            }
        }

        return needHid
    }

    public fun shouldConnectHID(): Boolean {
        // Any one source is enough; scannerWantsHID is fixed at construction, while the other two
        // can change later.
        return scannerWantsHID || rulesNeedHID() || prefersHIDMode
    }
}
