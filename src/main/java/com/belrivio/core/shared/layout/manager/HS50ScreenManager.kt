package com.belrivio.core.shared.layout.manager

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.layout.BelrivioLayout
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocol.event.Event
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import com.soywiz.klock.TimeSpan

/**
 * Manager for HS50-style screens with a custom, a success and an error screen
 * 
 * @property device The BELRIVIO device to manage
 */
class HS50ScreenManager(
    private val device: BELRIVIODevice,
    delegate: ILayoutUpdateDelegate? = null,
    rootLayout: BelrivioLayout? = null
) : IScreenUpdatedDelegate {
    
    companion object {
        val TAG = HS50ScreenManager::class.simpleName!!
        
        const val SCREEN_CUSTOM = 2
        const val SCREEN_SUCCESS = 3
        const val SCREEN_ERROR = 4
        
        const val SCREEN_SUCCESS_XML_NAME = "success"
        const val SCREEN_ERROR_XML_NAME = "error"
    }
    
    val mutex = Mutex()
    
    var delegate: ILayoutUpdateDelegate? = delegate
        set(value) {
            field = value
            customLayoutManager?.layoutSendDelegate = value
            successAlertLayoutManager?.layoutSendDelegate = value
            errorAlertLayoutManager?.layoutSendDelegate = value
        }
    
    var currentScreen: Int = SCREEN_CUSTOM
    
    var currentScreenInfo: MutableMap<String, String> = HashMap()
        private set
    
    var prefetchInvisibleScreens: Boolean = true
    
    var customLayoutManager: LayoutManager? = null
    var successAlertLayoutManager: LayoutManager? = null
    var errorAlertLayoutManager: LayoutManager? = null
    
    var rootLayout: BelrivioLayout? = rootLayout
        set(value) {
            field = value
            customLayoutManager?.currentLayout = field
        }
    
    var successLayout: BelrivioLayout? = null
        set(value) {
            field = value
            successAlertLayoutManager?.currentLayout = field
        }
    
    var errorLayout: BelrivioLayout? = null
        set(value) {
            field = value
            errorAlertLayoutManager?.currentLayout = field
        }
    
    private var lastRootLayout: BelrivioLayout? = null
    private var lastRootLayoutInfo: Map<String, String>? = null
    private var temporaryLayout: BelrivioLayout? = null
    
    /**
     * Get the appropriate layout manager for the current screen
     */
    val currentLayoutManager: LayoutManager?
        get() = when (currentScreen) {
            // Any screen number other than success or error falls back to the custom manager.
            SCREEN_SUCCESS -> successAlertLayoutManager
            SCREEN_ERROR -> errorAlertLayoutManager
            else -> customLayoutManager
        }
    
    /**
     * The set removes duplicates and the filter drops the visible manager, so each manager appears
     * at most once.
     */
    val otherLayoutManagers: List<LayoutManager>
        get() = setOf(successAlertLayoutManager, errorAlertLayoutManager, customLayoutManager)
            .filterNotNull()
            .filterNot { it == currentLayoutManager }
    
    init {
        // Initialize custom layout manager
        customLayoutManager = LayoutManager(device, SCREEN_CUSTOM, this)
        customLayoutManager?.screenManagerDelegate = this
        this.rootLayout?.let { customLayoutManager?.currentLayout = it }
        
        // Initialize success alert layout manager
        successAlertLayoutManager = LayoutManager(device, SCREEN_SUCCESS, this)
        successAlertLayoutManager?.useScreenName = SCREEN_SUCCESS_XML_NAME
        successAlertLayoutManager?.screenManagerDelegate = this
        
        // Initialize error alert layout manager
        errorAlertLayoutManager = LayoutManager(device, SCREEN_ERROR, this)
        errorAlertLayoutManager?.useScreenName = SCREEN_ERROR_XML_NAME
        errorAlertLayoutManager?.screenManagerDelegate = this
        
        // Set delegate after all managers are initialized
        this.delegate = delegate
    }
    
    /**
     * Send updated screen info to the device
     * 
     * @param cancellationToken Optional cancellation token
     * @return Task that completes when updates are sent
     */
    fun sendToDeviceAsync(cancellationToken: CancellationToken? = null): Task<Unit> {
        return Task {
            // The visible screen is awaited, the other screens are only started
            currentLayoutManager?.updateLayoutFieldsAsync(
                currentScreenInfo,
                cancellationToken
            )?.await()
            
            otherLayoutManagers.forEach { layoutManager ->
                layoutManager.updateLayoutFieldsAsync(
                    currentScreenInfo,
                    cancellationToken
                )
            }
        }
    }
    
    /**
     * Forward device events to layout managers
     */
    fun didReceiveEvent(event: Event) {
        currentLayoutManager?.didReceiveEvent(event)
        otherLayoutManagers.forEach { it.didReceiveEvent(event) }
    }
    
    /**
     * Set screen info and optionally trigger update
     * 
     * @param infoMap Screen info map
     * @param triggerUpdate Whether to trigger layout update
     * @param clearOldInfo Whether to clear old info first
     * @return Task that completes when complete
     */
    fun setScreenInfoAsync(
        infoMap: Map<String, String>,
        triggerUpdate: Boolean = true,
        clearOldInfo: Boolean = true
    ): Task<Unit> {
        return Task {
            Log.d(TAG, "Set Screen info $infoMap, triggering Update: $triggerUpdate")
            mutex.withLock {
                updateInfo(infoMap, clearOldInfo)
            }
            
            if (triggerUpdate) {
                // Sending happens after the lock is released, so other info updates are not
                // blocked while the device is updated.
                sendToDeviceAsync(this.cancellationToken).await()
            }
        }
    }
    
    /**
     * A screen never counts as active while the device is disconnected.
     */
    override fun isScreenActive(layoutManager: LayoutManager): Boolean {
        return device.isConnected && currentScreen == layoutManager.manageScreen
    }
    
    override fun screenWasUpdatedAsync(layoutManager: LayoutManager): Task<Unit> {
        return Task {
            // Only the visible screen is switched on the device; updates to hidden screens do not
            // change what is shown.
            if (isScreenActive(layoutManager) && device.isConnected) {
                delegate?.setScreenActive(layoutManager.manageScreen)?.await()
            }
        }
    }
    
    /**
     * Set the active screen and update its content
     * 
     * @param screen Screen number to activate
     * @param infoMap Optional screen info to set
     * @param clearOldInfo Whether to clear old info
     * @return Task that completes when screen is activated
     */
    fun setScreenActive(
        screen: Int,
        infoMap: Map<String, String> = emptyMap(),
        clearOldInfo: Boolean = false
    ): Task<Unit> {
        return Task {
            mutex.withLock {
                Log.d(TAG, "Set screen active $screen with data $infoMap")
                
                // The outgoing manager must be detached before currentScreen changes, because
                // currentLayoutManager is derived from currentScreen.
                if (currentScreen != screen) {
                    // With prefetching on, every manager stays attached, so switching screens
                    // needs no attach or detach.
                    if (!prefetchInvisibleScreens) {
                        currentLayoutManager?.didDetach()
                    }
                    
                    currentScreen = screen
                    
                    if (!prefetchInvisibleScreens) {
                        currentLayoutManager?.didAttach()
                    }
                }
                
                // Unlike the other setters, this merges by default, so switching screens keeps the
                // existing info.
                updateInfo(infoMap, clearOldInfo)
            }
            
            sendToDeviceAsync(this.cancellationToken).await()
        }
    }
    
    /**
     * Notify screen manager that it has been attached
     */
    fun didAttach() {
        currentLayoutManager?.didAttach()
        // Hidden screens are attached only when prefetching, so their content is already on the
        // device when they become visible.
        if (prefetchInvisibleScreens) {
            otherLayoutManagers.forEach { it.didAttach() }
        }
    }
    
    /**
     * Notify screen manager that it has been detached
     */
    fun didDetach() {
        currentLayoutManager?.didDetach()
        if (prefetchInvisibleScreens) {
            otherLayoutManagers.forEach { it.didDetach() }
        }
    }
    
    /**
     * Set the layout for this screen manager
     * 
     * @param layout Layout to set
     * @param infoMap Optional screen info
     * @param clearOldInfo Whether to clear old info
     * @return Task that completes with set layout
     */
    @JvmOverloads
    fun setLayout(
        layout: BelrivioLayout,
        infoMap: Map<String, String> = emptyMap(),
        clearOldInfo: Boolean = true
    ): Task<BelrivioLayout> {
        return Task {
            Log.d(TAG, "Setting layout $layout")
            mutex.withLock {
                rootLayout = layout
                updateInfo(infoMap, clearOldInfo)
            }
            
            // Called outside the lock because setScreenActive takes the same mutex; this also
            // switches back to the custom screen if an alert screen was showing.
            setScreenActive(SCREEN_CUSTOM).cancelOn(this).await()
            
            layout
        }
    }
    
    /**
     * Existing keys are overwritten by infoMap; keys not in infoMap survive only when clearOldInfo
     * is false.
     */
    private fun updateInfo(infoMap: Map<String, String> = emptyMap(), clearOldInfo: Boolean = true) {
        if (clearOldInfo) {
            currentScreenInfo.clear()
        }
        
        infoMap.forEach { (key, value) ->
            currentScreenInfo[key] = value
        }
    }
    
    /**
     * Set a layout temporarily for a specific duration
     * 
     * @param timeout How long to show the layout
     * @param layout Layout to show temporarily
     * @param infoMap Optional screen info
     * @param continuation Callback telling whether the previous layout was restored
     * @return Task that completes with the temporary layout
     */
    fun setLayoutFor(
        timeout: TimeSpan,
        layout: BelrivioLayout,
        infoMap: Map<String, String> = emptyMap(),
        continuation: ((Boolean) -> Unit)? = null
    ): Task<BelrivioLayout> {
        return Task {
            val task = mutex.withLock {
                // Save the current layout if it isn't already setup and then set the new one
                lastRootLayout = lastRootLayout ?: rootLayout ?: BelrivioLayout()
                // A copy is needed because updateInfo clears and refills currentScreenInfo in
                // place.
                lastRootLayoutInfo = lastRootLayoutInfo ?: currentScreenInfo.toMap()
                temporaryLayout = layout
                // The task is returned, not awaited, while the mutex is held: setLayout takes the
                // same non-reentrant mutex, so awaiting it here would never finish.
                setLayout(layout, infoMap)
            }
            
            // The restore waits for both the layout switch and the timeout to finish, so the
            // temporary layout shows for at least the timeout even if sending is slow.
            Task.whenTasks(listOf(task, Task.sleep(timeout))).onComplete {
                Task<Unit> {
                    val restored = mutex.withLock {
                        // If the current layout is still the layout we set a timeout for
                        if (!this.cancelled && rootLayout === layout) {
                            setLayout(lastRootLayout!!, lastRootLayoutInfo!!)
                            // Clearing the saved values lets the next temporary layout save the
                            // then-current layout afresh.
                            lastRootLayout = null
                            lastRootLayoutInfo = null
                            true
                        } else {
                            // Keep the saved values only while a newer temporary layout is still
                            // showing and will restore them.
                            if (rootLayout === layout || rootLayout !== temporaryLayout) {
                                lastRootLayout = null
                                lastRootLayoutInfo = null
                            }
                            false
                        }
                    }
                    continuation?.invoke(restored)
                }
            }
            
            task.await()
        }
    }
}
