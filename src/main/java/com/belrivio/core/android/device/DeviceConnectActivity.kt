package com.belrivio.core.android.device

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.belrivio.android.R
import com.belrivio.core.android.bluetooth.NIMMSTABLEScanner
import com.belrivio.core.android.exception.userMessage
import com.belrivio.core.android.framework.BELRIVIOServiceConnection
import com.belrivio.core.android.permission.AbsPermissionActivity
import com.belrivio.core.android.util.MatrixToImageWriter
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener
import com.belrivio.core.shared.device.BELRIVIOEventHandler
import com.belrivio.core.shared.device.BluetoothDeviceMacAddress
import com.belrivio.core.shared.device.DeviceAddress
import com.belrivio.core.shared.device.HS50ConnectionCode
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.promise.Task
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.soywiz.klock.TimeSpan
import com.soywiz.klock.seconds
import kotlinx.coroutines.sync.Mutex

/**
 * Connect screen: shows a QR code with a fresh connection code for the HS50 to scan (renewed every
 * SCAN_REFRESH_INTERVAL), or connects to the address from an NFC bump or the device list. Finishes
 * once connected.
 */
class DeviceConnectActivity : AbsPermissionActivity() {

    companion object {
        val SCAN_REFRESH_INTERVAL: TimeSpan = 60.seconds
        private const val CONNECTING_ADDRESS_KEY = "connectingAddress"
        private const val SELECT_DEVICE_REQUEST = 101
        private const val QR_CODE_SIZE = 600
        private const val LE_OOB_MIME_TYPE = "application/vnd.bluetooth.le.oob"
        private val MAC_ADDRESS = Regex("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")
    }

    lateinit var serviceConnection: BELRIVIOServiceConnection
    var isRunning = false
    var didFindDeviceBinding = false
    var checkingPermissions = false
    var connectTask: Task<BELRIVIODevice>? = null
    var currentConnectFunc: (() -> Task<BELRIVIODevice>)? = null
    val connectMutex = Mutex()
    private var foundAddress: DeviceAddress? = null

    /**
     * With "finishOnNewConnection", any new connection (also one made elsewhere) closes the screen.
     */
    private val newConnectionHandler = object : BELRIVIOEventHandler {
        override fun didConnectAndInit(device: BELRIVIODevice) {
            if (intent.getBooleanExtra("finishOnNewConnection", false)) finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.belrivio_activity_device_connect)
        isRunning = true
        DeviceConnectActivityOnCreateProperty(this).set(BELRIVIOServiceConnection.bindServiceToActivity(this, newConnectionHandler)
            .onComplete(OnCreateConnectionHandler(this, savedInstanceState)))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A connect to a found device is taken up again by restoreState.
        if (connectTask?.isComplete == false) foundAddress?.let { outState.putString(CONNECTING_ADDRESS_KEY, it.toString()) }
    }

    override fun onDestroy() {
        isRunning = false
        connectTask?.cancel()
        try { (DeviceConnectActivityOnDestroyProperty(this).get() as BELRIVIOServiceConnection).close() } catch (e: UninitializedPropertyAccessException) {}
        super.onDestroy()
    }

    /**
     * Reconnects to the device that was being connected when the activity was recreated.
     * @return false when there was nothing to restore.
     */
    fun restoreState(savedInstanceState: Bundle?): Boolean {
        val address = BluetoothDeviceMacAddress(savedInstanceState?.getString(CONNECTING_ADDRESS_KEY) ?: return false)
        val device = serviceConnection.connectionManager?.currentDevices?.get(address)
        didFindDeviceBinding = true
        foundAddress = address
        showProgressLayout(address.toString())
        currentConnectFunc = RestoreStateConnectFunc(address, this)
        connectTask = if (device?.connectTask != null) Task { awaitConnectTask(device) } else currentConnectFunc!!()
        connectTask!!.onComplete(RestoreStateConnectTaskHandler(address, this))
        return true
    }

    /**
     * New connection code, shown as QR code; the next connect waits for the HS50 that scanned it.
     */
    fun refreshConnectionCode() {
        val code = HS50ConnectionCode.random()
        currentConnectFunc = {
            serviceConnection.connectionManager!!.connectAsync(code, null, RefreshConnectionCodeDidFindDevice(this), SCAN_REFRESH_INTERVAL)
        }
        val bitmap = MatrixToImageWriter.toBitmap(QRCodeWriter().encode(code.barcodeText, BarcodeFormat.QR_CODE, QR_CODE_SIZE, QR_CODE_SIZE))
        runOnUiThread {
            findViewById<ImageView>(R.id.connection_code_image).setImageBitmap(bitmap)
            findViewById<TextView>(R.id.connection_code_text).text = code.code
        }
    }

    /**
     * An HS50 bumped against the phone starts this activity with its NFC tag: connect to the
     * Bluetooth address it carries instead of waiting for a scanned code.
     */
    fun checkForNFCBump() {
        val address = nfcBumpAddress() ?: return
        Log.d("ConnectFactory", "NFC bump with $address")
        currentConnectFunc = {
            serviceConnection.connectionManager!!.connectAsync(
                BluetoothDeviceMacAddress(address), null, CheckForNfcBumpDidFindDevice(this), SCAN_REFRESH_INTERVAL
            )
        }
    }

    /**
     * The address of a Bluetooth LE out-of-band record (AD type 0x1B, little endian), or the first
     * MAC address written in a record of the NDEF messages.
     */
    private fun nfcBumpAddress(): String? {
        val messages = intent?.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES) ?: return null
        messages.filterIsInstance<NdefMessage>().flatMap { it.records.toList() }.forEach { record ->
            val payload = record.payload
            if (String(record.type) == LE_OOB_MIME_TYPE) {
                var i = 0
                while (i + 1 < payload.size) {
                    val length = payload[i].toInt() and 0xFF
                    if (length >= 7 && payload[i + 1].toInt() == 0x1B && i + 7 < payload.size) {
                        return (i + 7 downTo i + 2).joinToString(":") { "%02X".format(payload[it]) }
                    }
                    i += length + 1
                }
            }
            MAC_ADDRESS.find(String(payload))?.let { return it.value.uppercase() }
        }
        return null
    }

    fun requestPermissions(): Task<Boolean> = requestPermissions(
        serviceConnection.connectionManager?.belrivioDeviceScanner?.requiredPermissions ?: NIMMSTABLEScanner.PERMISSIONS_NEEDED,
        getString(R.string.connect_permission_rationale)
    )

    /**
     * Asks for the scanner's permissions, then checks the state and starts connecting.
     */
    fun checkStateAndStartConnect() {
        if (checkingPermissions) return
        checkingPermissions = true
        requestPermissions().onComplete(CheckPermissionsAndRunHandler(this) { CheckStateAndStartConnectAction(this).run() })
    }

    fun connectToBELRIVIODeviceByFunc() {
        ConnectToBelrivioDeviceFunc(this).invoke()
    }

    fun didFindDevice(scanResult: BELRIVIODeviceScannerListener.SearchScanResult) {
        if (didFindDeviceBinding) return
        didFindDeviceBinding = true
        foundAddress = scanResult.address
        showProgressLayout(scanResult.deviceName)
    }

    /**
     * Success finishes the screen. A connect that ran out of SCAN_REFRESH_INTERVAL starts again
     * with a new code; an error is shown and ends the screen. Results of a replaced connect are
     * ignored, also while its replacement (which cancels it first) still holds connectMutex.
     */
    fun handleConnectTaskResult(task: Task<BELRIVIODevice>) {
        if (connectTask?.isComplete == false || connectMutex.isLocked) return
        try {
            task.result
            finish()
        } catch (e: Throwable) {
            if (!isRunning) return
            if (task.cancelled) {
                didFindDeviceBinding = false
                refreshConnectionCode()
                connectToBELRIVIODeviceByFunc()
            } else {
                showToast("Error: ${userMessage(e)}")
                serviceConnection.connectionManager?.onError(e)
                finish()
            }
        }
    }

    /**
     * The code layout, unless a device was found already.
     */
    fun showConnectLayout() {
        runOnUiThread {
            if (!didFindDeviceBinding) showLayout(R.id.connect_layout)
        }
    }

    private fun showProgressLayout(deviceName: String) {
        runOnUiThread {
            findViewById<TextView>(R.id.progress_text).text = getString(R.string.connecting_to, deviceName)
            showLayout(R.id.progressBarLayout)
        }
    }

    fun showPermissionProblemLayout() {
        runOnUiThread { showLayout(R.id.permission_problem_layout) }
    }

    private fun showLayout(id: Int) {
        for (layout in listOf(R.id.connect_layout, R.id.permission_problem_layout, R.id.progressBarLayout)) {
            findViewById<View>(layout).visibility = if (layout == id) View.VISIBLE else View.GONE
        }
    }

    fun showToast(message: String) {
        runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
    }

    /**
     * Button of the permission problem layout (android:onClick).
     */
    fun openSettings(view: View) {
        if (checkingPermissions) return
        checkingPermissions = true
        Task { runPermissionCheck(this@DeviceConnectActivity) }
    }

    /**
     * Button of the connect layout (android:onClick): pick the device from the list instead.
     */
    fun selectDevice(view: View) {
        startActivityForResult(Intent(this, DeviceListActivity::class.java), SELECT_DEVICE_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // DeviceListActivity answers with result code 101 and the address.
        val address = data?.getStringExtra("connectedDeviceAddress")
        if (requestCode == SELECT_DEVICE_REQUEST && resultCode == 101 && address != null) {
            currentConnectFunc = ConnectToAddressFunc(address, this)
            connectToBELRIVIODeviceByFunc()
        }
    }
}
