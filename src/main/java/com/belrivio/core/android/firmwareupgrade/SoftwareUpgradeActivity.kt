package com.belrivio.core.android.firmwareupgrade

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StableIdKeyProvider
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.autodesk.coroutineworker.CoroutineWorker
import com.belrivio.android.R
import com.belrivio.core.android.exception.handle
import com.belrivio.core.android.exception.isUserPresentable
import com.belrivio.core.android.exception.userMessage
import com.belrivio.core.android.files.FilesUtil
import com.belrivio.core.android.framework.BELRIVIOServiceConnection
import com.belrivio.core.android.permission.PermissionActivity
import com.belrivio.core.android.util.nimSetActionBar
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.device.BELRIVIODeviceImpl
import com.belrivio.core.shared.device.BELRIVIOEventHandler
import com.belrivio.core.shared.exception.SoftwareUpgradeException
import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException
import com.belrivio.core.shared.promise.CloseableCallback
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.FileInfo
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.ReleaseFileInfo
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress
import com.soywiz.korio.file.std.localVfs

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers

/**
 * SoftwareUpgradeActivity handles the selection of the software file to upload and
 * displays the progress of the activity moving from upload to flash and the stages of flash
 */
class SoftwareUpgradeActivity : PermissionActivity(), BELRIVIOEventHandler {
    /**
     * progressLayout The container for the progress spinner
     */
    lateinit var progressLayout: RelativeLayout
    /**
     * progressBar The progress spinner
     */
    lateinit var progressBar: ProgressBar
    /**
     * estimateText The time remaining for completion of upload or upgrade
     */
    lateinit var estimateText: TextView
    /**
     * progressText The summary of the current step in the process
     */
    lateinit var progressText: TextView
    /**
     * fileSelectButton The button used to select the file from storage
     */
    lateinit var fileSelectButton: Button
    /**
     * successTickView Success tick image that is shown on success
     */
    lateinit var successTickView: ImageView
    /**
     * updateInfo Text containing the version of the software file to be uploaded
     */
    lateinit var updateInfo: TextView

    /**
     * softwarePackagesView The recycler view showing all of the software packages available
     * to be uploaded
     */
    lateinit var softwarePackagesView: RecyclerView

    /**
     * current instance of the device, used to access the software upgrade functionality
     */
    lateinit var currentDevice: BELRIVIODeviceImpl

    /**
     * The BELRIVIO Service connection
     */
    var serviceConnection: BELRIVIOServiceConnection? = null

    private lateinit var softwarePackagesListAdapter: SoftwareUpgradeListAdapter
    private var tracker: SelectionTracker<Long>? = null

    /**
     * The temporary file that we copy the user selected software update to
     */
    var cacheFile: File? = null

    /**
     * The callback to fire to handle the completion of the upgrade
     */
    var onCompleteCallback : CloseableCallback? = null

    /**
     * currentFileInfo The data associated with the software file
     */
    lateinit var currentFileInfo : FileInfo

    private var isRunning = false

    /**
     * Handle the creation of the activity, setting up all of the member variables etc.
     * @param savedInstanceState The saved bundle from the previous instance (if relevant)
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.firmware_upgrade)
        setContentView(R.layout.belrivio_activity_firmware_upgrade)

        nimSetActionBar()

        progressLayout = findViewById(R.id.progress_circular)
        progressBar = findViewById(R.id.progressBar)

        estimateText = findViewById(R.id.estimate)
        progressText = findViewById(R.id.progress_info)

        fileSelectButton = findViewById(R.id.button_select_file)
        successTickView = findViewById(R.id.success_tick_image)

        updateInfo = findViewById(R.id.file_info)

        softwarePackagesView = findViewById(R.id.softwarePackagesView)
        softwarePackagesView.layoutManager = LinearLayoutManager(this)
        softwarePackagesListAdapter = SoftwareUpgradeListAdapter()
        softwarePackagesView.adapter = softwarePackagesListAdapter

        // Bind to the belrivioService
        serviceConnection = BELRIVIOServiceConnection.bindServiceToActivity(this)
            .onSuccess {
                try {
                    // A missing device, or one of another type, closes the activity.
                    val device = serviceConnection?.currentDevice as? BELRIVIODeviceImpl
                    if (device == null) {
                        // Without a connected device there is nothing to upgrade
                        finish()
                    } else {
                        currentDevice = device
                        checkForCurrentSending()
                    }
                } catch (t: Throwable) {
                    runOnUiThread {
                        Toast.makeText(this, userMessage(t), Toast.LENGTH_LONG).show()
                    }
                    finish()
                }
            }
            .onError { throwable ->
                runOnUiThread {
                    Toast.makeText(this, userMessage(throwable), Toast.LENGTH_LONG).show()
                }
                finish()
            }

    }

    override fun onResume() {
        super.onResume()
        isRunning = true
        // On first launch onResume runs before the service binding succeeds, so currentDevice may
        // not be set yet. The onSuccess handler in onCreate does the check in that case.
        if(this::currentDevice.isInitialized){
            checkForCurrentSending()
        }
    }
    override fun onStop() {
        super.onStop()
        isRunning  = false
    }

    override fun onPause() {
        super.onPause()
        isRunning  = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the local copy and unbinds from the service. It also closes the completion
        // callback registered in checkForCurrentSending.
        deleteCacheFile()
        serviceConnection?.close()
        onCompleteCallback?.close()
    }

    /**
     * Handle the start of a file upload. Hide unused views and show the disabled install button
     */
    fun didStartSending() {
        // Posted to the UI thread because this is also called from service and device callbacks.
        runOnUiThread {
            fileSelectButton.isEnabled = false
            // The install button stays visible but disabled while sending, so a second upload
            // cannot be started.
            findViewById<Button>(R.id.button_install).visibility = View.VISIBLE
            findViewById<Button>(R.id.button_install).isEnabled = false
            progressBar.visibility = View.VISIBLE
            estimateText.visibility = View.VISIBLE
            progressLayout.visibility = View.VISIBLE
            softwarePackagesView.visibility = View.GONE
            updateInfo.visibility = View.GONE
        }
    }

    /**
     * Check if there is currently an ongoing upload, if so return to that state.
     */
    fun checkForCurrentSending() {
        runOnUiThread {
            progressBar.visibility = View.VISIBLE
            fileSelectButton.visibility = View.VISIBLE
            estimateText.visibility = View.VISIBLE
            successTickView.visibility = View.GONE

            val softwareUpdateManager = currentDevice.softwareUpdateManager

            // Check to see if a software upgrade is in progress
            if (softwareUpdateManager.softwareUpdateFactory?.softwareUpdateTask != null) {

                // Handle the started sending event
                didStartSending()

                // Fire the current progress
                val lastUpgradeProgress = softwareUpdateManager.softwareUpdateProgress
                if (lastUpgradeProgress != null) {
                    this.softwareUpdateProgress(currentDevice, lastUpgradeProgress)
                }

                // Register a handler for the task completing (for error handling etc.)
                onCompleteCallback?.close()
                onCompleteCallback = softwareUpdateManager.softwareUpdateFactory?.onUpdateComplete {
                    handleUpgradeTaskResult(it)
                }
            } else if (currentDevice.isConnected) {
                progressText.text = getString(R.string.select_firmware_file)
            } else {
                progressText.text = getString(R.string.no_hs50_connected)
            }
        }
    }

    /**
     * Handle the completion of the upgrade
     */
    fun handleUpgradeTaskResult(task : Task<*>) {
        try {
            // Reading result throws if the task failed, which routes the failure to the catch
            // block.
            task.result; // Check the result, this may be an exception
            deleteCacheFile()
            showSuccessScreen()
        } catch (t: Throwable) {
            deleteCacheFile()
            handle(t)
            runOnUiThread {
                progressBar.visibility = View.GONE
                estimateText.visibility = View.GONE
                fileSelectButton.isEnabled = true
                // Messages meant for the user are shown as they are. Anything else gets the
                // generic upgrade error prefixed.
                progressText.text = if(isUserPresentable(t)){
                    userMessage(t)
                } else {
                    getString(R.string.software_upgrade_error) + " " + userMessage(t)
                }
            }
        }
    }

    private fun showSuccessScreen(){
        runOnUiThread {
            progressBar.progress = 0
            progressBar.visibility = View.GONE
            fileSelectButton.visibility = View.GONE
            estimateText.visibility = View.GONE
            successTickView.visibility = View.VISIBLE
            progressText.text = getString(R.string.firmware_upgrade_success)
        }
    }

    /**
     * Create and fire the Intent to trigger a file search
     */
    fun performFileSearch(v: View) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        // Any file type may be picked. Whether it is a usable update is decided by
        // createSoftwareSendFactory and the file info.
        intent.type = "*/*"
        startActivityForResult(intent, FILE_REQUEST_CODE)
    }

    /**
     * Start the uploading to the NIM
     */
    fun install(v: View) {
        // A null tracker means no package list was built, because the file is not a
        // ReleaseFileInfo. Install then proceeds without a selection check.
        if(tracker != null && tracker?.hasSelection() == false){
            progressText.text = getString(R.string.software_at_least_one_package)
        } else {
            val softwareUpdateFactory =
                currentDevice.softwareUpdateManager.softwareUpdateFactory

            if (softwareUpdateFactory != null) {
                // Selection keys are list positions, so the index of each component is its key.
                // With no tracker every component is filtered out. For a non-release file,
                // components is null.
                val components = (currentFileInfo as? ReleaseFileInfo)?.updateComponents?.filterIndexed { index, _ ->
                    tracker?.isSelected(index.toLong()) ?: false
                }
                softwareUpdateFactory.sendToDeviceAsync(components)
            }
            // Re-running the check picks up the task that sendToDeviceAsync started. It switches
            // the UI to the sending state and registers the completion handler.
            checkForCurrentSending()
        }
    }

    /**
     * Compare an intent to the file search from [performFileSearch] and if successful take
     * the file selected and prepare it for installation on the NIM
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Ignores results for other request codes and cancelled picks.
        if (requestCode != FILE_REQUEST_CODE || resultCode != Activity.RESULT_OK) {
            return
        }

        data?.let { fileData ->
            // Request permission to read the file
            requestPermissions(
                arrayOf(
                    READ_EXTERNAL_STORAGE,
                    WRITE_EXTERNAL_STORAGE
                ),
                getString(R.string.software_update_needs_permission)
            ).onSuccess { permissionApproved ->
                if (permissionApproved) {
                    // Prepare the selected file on a background thread
                    Task {
                        // Copying and unpacking run off the main thread. Any exception, including
                        // a null URI or a null stream from the two !! calls, ends up in the
                        // onError handler.
                        CoroutineWorker.withContext(Dispatchers.IO) {
                            // Note don't catch exceptions here.
                            // The user will be informed of the error using a toast in the onError handler below

                            // Need to copy the file to local cache
                            val filePath = File(cacheDir, FilesUtil.getFilenameFromContentUri(this@SoftwareUpgradeActivity, fileData.data!!))

                            // The copy has to stay inside the cache directory
                            if (!filePath.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) {
                                throw Exception("Invalid file name")
                            }
                            // cacheFile is set only after the path check, so deleteCacheFile in
                            // the onError handler can only remove a file inside the cache
                            // directory.
                            this@SoftwareUpgradeActivity.cacheFile = filePath

                            // Copy the file to local cache
                            contentResolver.openInputStream(fileData.data!!)!!.use { inputStream ->

                                // Limit the size of the software file to MAX_SOFTWARE_FILE_SIZE
                                if (inputStream.available() > MAX_SOFTWARE_FILE_SIZE) {
                                    // This throw happens before the output file is created. The
                                    // onError handler then finds no file to delete and only clears
                                    // cacheFile.
                                    throw Exception("File too big")
                                }

                                FileOutputStream(filePath.absolutePath).use { outputStream ->
                                val buffer = ByteArray(1024)
                                var totalSize = 0L
                                // Copies in 1024-byte chunks until read returns -1 at end of
                                // stream. A 2500-byte file takes three writes: 1024, 1024 and 452.
                                var size = inputStream.read(buffer)
                                while (size != -1) {
                                    totalSize += size
                                    if (totalSize > MAX_SOFTWARE_FILE_SIZE) {
                                        throw Exception("File too big")
                                    }
                                    outputStream.write(buffer, 0, size)
                                    size = inputStream.read(buffer)
                                }
                                // Commit the stream to the file
                                outputStream.close()
                                }
                            }

                            // create the task for getting the unzipped software update
                            val fileContext = currentDevice.softwareUpdateManager.createSoftwareSendFactory(localVfs(filePath.absolutePath)).await()

                            // Get the update info
                            val fileInfoTask = fileContext.updateInfo
                            // currentFileInfo is assigned on the IO thread before the UI block
                            // below is posted, so that block always sees the new value.
                            currentFileInfo = fileInfoTask.await()

                            // Update the UI
                            runOnUiThread {

                                progressLayout.visibility = View.GONE
                                if(currentFileInfo is ReleaseFileInfo){
                                    softwarePackagesView.visibility = View.VISIBLE
                                    setUpPackagesRecycleView(currentFileInfo as ReleaseFileInfo)
                                } else {
                                    softwarePackagesView.visibility = View.GONE
                                }

                                // An unsupported file hides the install button and shows
                                // errorReason. errorReason is read with !!, so it must be set
                                // whenever isSupported is false.
                                if(currentFileInfo.isSupported) {
                                    findViewById<Button>(R.id.button_install).visibility = View.VISIBLE
                                    findViewById<Button>(R.id.button_install).isEnabled = true

                                    updateInfo.text = currentFileInfo.name + " v" +
                                            currentFileInfo.installVersion

                                    progressText.text = getString(R.string.click_install_to_start) // Click to start

                                } else {
                                    findViewById<Button>(R.id.button_install).visibility = View.GONE // Hide the install button

                                    progressText.text = userMessage(currentFileInfo.errorReason!!) // Print out a message

                                    handle(currentFileInfo.errorReason!!) // Report the error
                                }

                            }
                        }
                    }.onError {
                        handle(it)
                        deleteCacheFile()
                        runOnUiThread {
                            Toast.makeText(this, userMessage(it), Toast.LENGTH_LONG).show()
                        }
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(
                            this,
                            R.string.software_update_needs_permission,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }.onError {
                handle(it)
                runOnUiThread {
                    Toast.makeText(this, userMessage(it), Toast.LENGTH_LONG).show()
                }
            }
        } ?: apply { // data==null
            // Reached when the picker returned RESULT_OK without an Intent.
            progressText.text = "Error: Could not open file"
        }
    }

    fun setUpPackagesRecycleView(fileInfo: ReleaseFileInfo){
        // The tracker is built once per activity. Later files reuse it with a cleared selection,
        // and the predicate reads currentFileInfo on every call, so it follows the latest file.
        if (softwarePackagesListAdapter.tracker == null) {
            val keyProvider = StableIdKeyProvider(softwarePackagesView)
            val detailsLookup: ItemDetailsLookup<Long> =
                SoftwareUpgradeListAdapter.UpgradePackageDetailsLookup(softwarePackagesView)
            val storage: StorageStrategy<Long> = StorageStrategy.createLongStorage()
            tracker = SelectionTracker.Builder(
                "belrivioSelection",
                softwarePackagesView,
                keyProvider,
                detailsLookup,
                storage
            ).withSelectionPredicate(object : SelectionTracker.SelectionPredicate<Long>() {
                override fun canSetStateForKey(key: Long, nextState: Boolean): Boolean {
                    // The key is treated as the list position, the same mapping used by install()
                    // and by the select(index) calls below.
                    return canSetStateAtPosition(key.toInt(), nextState)
                }

                override fun canSetStateAtPosition(position: Int, nextState: Boolean): Boolean {

                    // Positions outside the component list and unsupported components can be
                    // neither selected nor deselected.
                    return (currentFileInfo as? ReleaseFileInfo)?.updateComponents?.getOrNull(
                        position
                    )?.isSupported ?: false
                }

                override fun canSelectMultiple(): Boolean {
                    // Returning false limits the list to a single selection.
                    return (currentFileInfo as? ReleaseFileInfo)?.allowMultiple ?: false
                }
            }).build()
            softwarePackagesListAdapter.tracker = tracker
        } else {
            softwarePackagesListAdapter.tracker?.clearSelection()
        }
        softwarePackagesListAdapter.packages = fileInfo.updateComponents ?: arrayListOf()
        // Components the file marks as selected are preselected by their position in
        // updateComponents.
        fileInfo.selectedComponents?.forEach {component ->
            fileInfo.updateComponents?.indexOf(component)?.let {index ->
                softwarePackagesListAdapter.tracker?.select(index.toLong())
            }
        }
        // Select the first package when none is preselected
        if(fileInfo.selectedComponents?.size == 0){
            // This branch is reached only when selectedComponents is non-null and empty. A null
            // selectedComponents leaves the list unselected.
            if(fileInfo.updateComponents?.size != 0){
                softwarePackagesListAdapter.tracker?.select(0)
            }
        }
    }

    /**
     * Delete the cache file to clear up some space
     */
    fun deleteCacheFile() {
        cacheFile?.let {
            if (it.exists()) {
                try {
                    it.delete()
                } catch (t: Throwable) {
                    handle(t)
                }
            }
            // cacheFile is cleared even if the delete failed, so a repeated call does nothing.
            cacheFile = null
        }
    }

    /**
     * Show the [progress] on the progress bar and time remaining estimate.
     */
    override fun softwareUpdateProgress(
        device: BELRIVIODevice,
        progress: SoftwareUpdateProgress
    ) {
        super.softwareUpdateProgress(device, progress)
        runOnUiThread {
            try {
                // Progress events that arrive while paused or stopped are dropped. onResume calls
                // checkForCurrentSending, which replays the last stored progress.
                if(isRunning) {
                    // At 100 the bar and text keep their previous values. Completion is shown
                    // through handleUpgradeTaskResult instead.
                    if (progress.progressPercent != 100) {
                        progressBar.progress = progress.progressPercent
                        // The type name prefixes the text only for supported types, for example
                        // "X: Uploading 40%".
                        val typeText = if (progress.type.isSupported) "${progress.type}: " else ""
                        if (progress.isSending) {
                            progressText.text =
                                "$typeText${getString(R.string.uploading)} ${progress.progressPercent}%"
                        } else {
                            progressText.text =
                                "$typeText${getString(R.string.preparing)} ${progress.progressPercent}%"
                        }
                    }
                    // Whole minutes use integer division: 300 s shows 5 minutes and 150 s shows 2.
                    // From 61 to 120 s it shows one minute, from 1 to 60 s the seconds, and 0 or
                    // less shows blank. This is updated even at 100.
                    estimateText.text =
                        if (progress.remainingTimeInSec > 120) getString(
                            R.string.minutes_remaining,
                            "${progress.remainingTimeInSec / 60}"
                        ) // More than 2 minutes
                        else if (progress.remainingTimeInSec > 60) getString(R.string.a_minute_remaining) // 1-2 minutes
                        else if (progress.remainingTimeInSec <= 0) "" // Blank <= 0S
                        else getString(
                            R.string.seconds_remaining,
                            "${progress.remainingTimeInSec}"
                        ) // Up to 1 minute
                }
            } catch (t: Throwable){
                handle(t)
            }
        }
    }

    /**
     * Handle the up button being triggered by delegating to the default onBackPressed event,
     * which results in the Activity being closed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Handle the case where the connected device is disconnected.
     */
    override fun didDisconnect(device: BELRIVIODevice, reason: BluetoothDisconnectedException.Reason) {
        // A disconnect deletes the local copy and closes the screen. The upgrade cannot continue
        // without the device.
        deleteCacheFile()
        finish()
    }

    override fun didConnectAndInit(device: BELRIVIODevice) {
        super.didConnectAndInit(device)
        // The hard cast throws for a device that is not a BELRIVIODeviceImpl.
        currentDevice = (device as BELRIVIODeviceImpl)
        checkForCurrentSending()
    }

    override fun onError(device: BELRIVIODevice?, throwable: Throwable): Boolean {
        // Only SoftwareUpgradeException gets a toast and a true result. Every other error returns
        // false.
        when(throwable){
            is SoftwareUpgradeException -> {
                runOnUiThread {
                    Toast.makeText(this, userMessage(throwable), Toast.LENGTH_LONG).show()
                }
                return true
            }
            else -> {
                return false
            }
        }
    }

    companion object {
        /**
         * TAG The TAG to use for logging
         */
        private val TAG = SoftwareUpgradeActivity::class.java.simpleName

        /**
         * FILE_REQUEST_CODE The request code used to trigger the file search intent
         */
        const val FILE_REQUEST_CODE = 1342

        /**
         * The Maximum size of the file that we permit the user to load.
         */
        val MAX_SOFTWARE_FILE_SIZE : Int = 100000000
    }
}
