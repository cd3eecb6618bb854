// Plain stand-in for the HS50 device under Robolectric: advertises, offers the UART GATT service and speaks the text protocol behind Android's Bluetooth API.
package com.belrivio.core.android.bluetooth

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * One HS50 as the phone sees it. Usage: `HS50StandIn.preparePhone(app)`, then
 * `HS50StandIn("ABCDE").advertise()` before the host scans; once the host is connected,
 * `sendScan("4006381333931")`, `sendTouch(100, 50)`, `sendButton()` and `disconnect()` act on the device.
 * It only speaks the protocol: '?<id><Action><payload>' gets '!<id><Action><answer>', events go out as
 * '+<id><Name><payload>', each message ends with '\r'. [received] holds every host message.
 * Software update: Load<Type> packages fill [updatePackages] and the part's [updateStatus] (GetUpdateStatus).
 */
class HS50StandIn(
    val connectionCode: String = "ABCDE",
    val address: String = "AA:BB:CC:DD:EE:01",
    val name: String = "HS 50",
    /** GetVersions fields: firmware, hardware, loader, protocol, BLE firmware, BLE app, imager. */
    val versions: List<String> = listOf("1.0-1", "1.0", "1.0", "1.3", "1.0", "1.0", "IMG"),
    val batteryPercent: Int = 100,
) {
    companion object {
        private fun uuid(short: String) = UUID.fromString("569a$short-b87f-490c-92cb-11ba5ea5167c")
        val SERVICE: UUID = uuid("3101")
        val VERSION: UUID = uuid("4000")
        val LOOPBACK_WRITE: UUID = uuid("4001")
        val READ: UUID = uuid("4002")
        val WRITE: UUID = uuid("4003")
        val DEBUG: UUID = uuid("4004")
        val MODEM_OUT: UUID = uuid("4010")
        val MODEM_IN: UUID = uuid("4021")
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val CHUNK = 20

        /** Actions the device knows; the action ends where its name ends (payloads may start with letters). */
        private val ACTIONS = listOf(
            "GetVersions", "GetScreenInfo", "GetBatteryLevel", "GetDevInfo", "GetUpdateStatus", "GetChargingCycles",
            "ExecuteSSICommand", "TriggerLEDBurst", "TriggerBeeperBurst", "TriggerVibratorBurst", "TriggerImagerBurst",
            "TriggerMultipleBurst", "AllowShutdownOnDC", "ChangeTerminator", "ChangeTriggerMode", "ChangeScanEventType",
            "ChangeInstallationAllowableness", "SetLongTriggerDuration", "SetScreenActiveAndRefresh", "ClearScreen",
            "SetElement", "SetMultipleElements", "SetPhysicalsDefaultIntensity", "SetSerialnumber", "LoadFirmwareMCU",
            "LoadBootloader", "LoadFirmwareDecoder", "LoadLargeDecoderFW", "LoadScriptBLE", "LoadFirmwareTouch",
        ).sortedByDescending { it.length }

        /** Update part (its place in GetUpdateStatus) that each Load action fills. */
        private val UPDATE_PARTS = mapOf("LoadFirmwareMCU" to 0, "LoadBootloader" to 1, "LoadFirmwareDecoder" to 2,
            "LoadLargeDecoderFW" to 2, "LoadScriptBLE" to 5, "LoadFirmwareTouch" to 6)

        /** The phone side: Bluetooth on, BLE and location present, the permissions the host asks for granted. */
        fun preparePhone(app: Application) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON)
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
            shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(true)
            shadowOf(app).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            )
        }
    }

    val received: MutableList<String> = CopyOnWriteArrayList()
    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    @Volatile
    var gatt: BluetoothGatt? = null
        private set
    /** Every GATT connection the phone opened to this device. */
    val links = java.util.concurrent.atomic.AtomicInteger()
    /** The scan result that [advertise] offers. */
    @Volatile
    var advertisement: ScanResult? = null
        private set

    /**
     * GetUpdateStatus parts: firmware, loader, decoder firmware, decoder config, BLE firmware, BLE script, touch
     * controller; 0 not started, 2 in progress, 3 transmitted, 4 completed (installed once installation is allowed).
     */
    val updateStatus = IntArray(7)
    /** The data of every update package received, by Load action, in order. */
    val updatePackages: MutableMap<String, MutableList<String>> = java.util.concurrent.ConcurrentHashMap()
    /** Time the device takes to store each update package before it answers (ms). */
    @Volatile
    var packageMillis = 0L

    private val thread = Executors.newSingleThreadScheduledExecutor { Thread(it, "HS50-$address").apply { isDaemon = true } }
    private val input = ByteArrayOutputStream()
    private var eventId = 0
    private val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        fun add(uuid: UUID, properties: Int, value: String? = null) = addCharacteristic(
            BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
                if (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) addDescriptor(
                    BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
                value?.let { setValue(it) }
            })
        add(VERSION, BluetoothGattCharacteristic.PROPERTY_READ, "1.0")
        add(LOOPBACK_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE)
        add(READ, BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY)
        add(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
        add(DEBUG, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
        add(MODEM_OUT, BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY)
        add(MODEM_IN, BluetoothGattCharacteristic.PROPERTY_WRITE)
    }

    /** Advertises as [name] with the connection code at the end of the manufacturer data; accepts GATT connections. */
    fun advertise(): HS50StandIn {
        val shadowDevice = Shadow.extract<ShadowBluetoothDevice>(device)
        shadowDevice.setName(name)
        shadowDevice.setGattConnectionInterceptor { gatt -> accept(gatt) }
        val nameBytes = name.toByteArray()
        val code = connectionCode.toByteArray()
        val record = byteArrayOf(2, 0x01, 0x06, (nameBytes.size + 1).toByte(), 0x09) + nameBytes +
                byteArrayOf((code.size + 3).toByte(), 0xFF.toByte(), 0x42, 0x00) + code
        // event type 0x11: legacy and connectable advertisement
        val result = ScanResult(device, 0x11, 1, 0, 0xFF, 127, -50, 0, ScanRecord.parseFromBytes(record), System.nanoTime())
        advertisement = result
        shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).addScanResult(result)
        return this
    }

    private fun accept(gatt: BluetoothGatt) {
        this.gatt = gatt
        links.incrementAndGet()
        val shadowGatt = Shadow.extract<ShadowHS50Gatt>(gatt)
        shadowGatt.standIn = this
        shadowGatt.addDiscoverableService(service)
        service.characteristics.filter { it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 }
            .forEach { shadowGatt.allowCharacteristicNotification(it) }
        // connectGatt returns first, as on a phone; the link comes up a moment later.
        thread.schedule({ shadowGatt.notifyConnection(address) }, 100, TimeUnit.MILLISECONDS)
    }

    /** Called by ShadowHS50Gatt for every write of the host. */
    fun didWrite(characteristic: UUID, bytes: ByteArray) = thread.execute {
        when (characteristic) {
            // the host is ready to read: the device says hello
            MODEM_IN -> if (bytes.contentEquals(byteArrayOf(1))) sendEvent("ConnectEvent")
            WRITE -> bytes.forEach { b ->
                if (b == '\r'.code.toByte()) {
                    val message = String(input.toByteArray(), Charsets.ISO_8859_1)
                    input.reset()
                    received.add(message)
                    answer(message)
                } else input.write(b.toInt())
            }
        }
    }

    private fun answer(message: String) {
        if (!message.startsWith("?") || message.length < 3) return
        val id = message.substring(1, 3)
        val rest = message.substring(3)
        val action = ACTIONS.firstOrNull { rest.startsWith(it) } ?: Regex("^[A-Za-z]+").find(rest)?.value ?: return
        val payload = when (action) {
            "GetVersions" -> versions.joinToString("") { "%02X".format(it.length) + it }
            "GetScreenInfo" -> "041.54041.54C8C8"
            "GetBatteryLevel" -> "%02X".format(batteryPercent)
            // the decoder board's SSI ACK frame (length 04, CMD_ACK D0, checksum FF2C), after its 2-hex length
            "ExecuteSSICommand" -> "0C04D00000FF2C"
            "GetUpdateStatus" -> updateStatus.take(6).joinToString("") { "%X".format(it) } + "%08X".format(0x100000) +
                    "%X".format(updateStatus[6])
            else -> {
                receiveUpdate(action, rest.substring(action.length))
                "\u0006"
            }
        }
        notify("!$id$action$payload")
    }

    /** Load<Type>: package count, package number (8 hex digits for LargeDecoderFW, else 4), 2-hex size, data. */
    private fun receiveUpdate(action: String, payload: String) {
        if (action == "ChangeInstallationAllowableness" && payload == "1") {
            updateStatus.indices.filter { updateStatus[it] == 3 }.forEach { updateStatus[it] = 4 }
        }
        val part = UPDATE_PARTS[action] ?: return
        Thread.sleep(packageMillis)
        val digits = if (action == "LoadLargeDecoderFW") 8 else 4
        val count = payload.substring(0, digits).toInt(16)
        val number = payload.substring(digits, 2 * digits).toInt(16)
        updatePackages.getOrPut(action) { CopyOnWriteArrayList() }.add(payload.substring(2 * digits + 2))
        updateStatus[part] = if (number == count) 3 else 2
    }

    /** Sends an event '+<id><name><payload>' as the device does. */
    fun sendEvent(name: String, payload: String = "") = thread.execute {
        eventId = eventId % 0xFF + 1
        notify("+%02X%s%s".format(eventId, name, payload))
    }

    /** Sends an event again under the last event's id, as the device does when its ACK went missing. */
    fun resendEvent(name: String, payload: String = "") = thread.execute {
        notify("+%02X%s%s".format(eventId, name, payload))
    }

    /** A barcode read: 4-hex length, then the barcode. */
    fun sendScan(barcode: String) = sendEvent("ScanEvent", "%04X".format(barcode.length) + barcode)

    /** A touch at raw touch-panel coordinates x, y (4 hex digits each). */
    fun sendTouch(x: Int, y: Int) = sendEvent("TouchEvent", "%04X%04X".format(x, y))

    /** A press on the device's button. */
    fun sendButton(payload: String = "") = sendEvent("ButtonEvent", payload)

    /** The device drops the link (e.g. out of range); a [status] other than GATT_SUCCESS is a GATT error (e.g. 133). */
    fun disconnect(status: Int = BluetoothGatt.GATT_SUCCESS) = thread.execute {
        gatt?.let {
            val shadowGatt = Shadow.extract<ShadowHS50Gatt>(it)
            if (status == BluetoothGatt.GATT_SUCCESS) shadowGatt.notifyDisconnection(address)
            else shadowGatt.gattCallback?.onConnectionStateChange(it, status, BluetoothProfile.STATE_DISCONNECTED)
        }
    }

    private fun notify(message: String) {
        val gatt = gatt ?: return
        val callback = Shadow.extract<ShadowHS50Gatt>(gatt).gattCallback ?: return
        val read = service.getCharacteristic(READ)
        (message + "\r").toByteArray(Charsets.ISO_8859_1).toList().chunked(CHUNK).forEach { chunk ->
            val bytes = chunk.toByteArray()
            read.value = bytes
            callback.onCharacteristicChanged(gatt, read, bytes)
        }
    }
}
