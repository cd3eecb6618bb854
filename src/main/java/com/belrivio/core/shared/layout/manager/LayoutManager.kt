/*
 * LayoutManager keeps one layout, a tree of views, for one screen index of a device and runs its
 * render cycles. Views are marked for layout or drawing on a single-threaded coroutine scope. Each
 * mark goes into a priority queue ordered by zIndex, and a hash set filters out repeat marks. A
 * cycle numbers new views, lays out the queued views, sends pending screen elements and draws the
 * queued views onto canvases backed by one shared Screen. It repeats until both queues and the
 * screen's pending elements are empty. Swapping, attaching and detaching the layout cancel the
 * running cycle and empty the queues, while renderingMutex keeps cycles and detaching from
 * overlapping.
 */
package com.belrivio.core.shared.layout.manager

import com.belrivio.core.shared.data.AtomicVar
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.exception.BELRIVIOInterruptedException
import com.belrivio.core.shared.exception.UnsupportedVersionException
import com.belrivio.core.shared.layout.LayoutManagerInterface
import com.belrivio.core.shared.layout.BelrivioLayout
import com.belrivio.core.shared.layout.View
import com.belrivio.core.shared.layout.canvas.Canvas
import com.belrivio.core.shared.layout.canvas.Screen
import com.belrivio.core.shared.layout.inflater.InflatableView
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.promise.TaskPlatform
import com.belrivio.core.shared.promise.runBlocking
import com.belrivio.core.shared.textprotocol.event.Event
import com.belrivio.core.shared.util.Version
import com.soywiz.kds.TGenPriorityQueue
import com.soywiz.klock.DateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The init block passes screenManager through the screenManagerDelegate setter, so replacing a
 * delegate later goes through the same detach logic.
 */
class LayoutManager(
    val device: BELRIVIODevice,
    val manageScreen: Int,
    screenManager: IScreenUpdatedDelegate? = null
) {
    /**
     * Backing field for currentLayout; the setter writes it only while holding currentLayoutMutex.
     */
    private var layout : BelrivioLayout? = null
    var currentLayout : BelrivioLayout?
        get() = layout
        set(value) {
            // The version check runs before any lock is taken. Under the lock, the old layout is
            // detached (its cycle is cancelled and its didDetach is called) before the new one is
            // stored. The new layout is then attached if the manager is attached, and reset
            // otherwise. Assigning null detaches the old layout and resets to an empty screen.
            Log.d(TAG, "Set new Layout. Current Task: ${this.renderCycleHandler.currentUpdateTask?.hashCode() ?: 0}")
            value?.versionObject?.let {
                // Only a compareTo result of exactly 1 throws. A layout at version 1.0 passes
                // against the supported 1.0, while a version ranked above it is rejected before
                // anything changes.
                if (it.compareTo(supportsBelrivioLayoutVersion) == 1) {
                    throw UnsupportedVersionException("Layout not supported. Maximum version: $supportsBelrivioLayoutVersion")
                }
            }
            // runBlocking makes the assignment return only after the swap and the attach or reset
            // have run.
            runBlocking {
                this@LayoutManager.currentLayoutMutex.withLock {
                    this@LayoutManager.detachLayout()
                    this@LayoutManager.layout = value
                    if (this@LayoutManager.isAttached) {
                        this@LayoutManager.didAttach()
                    } else {
                        this@LayoutManager.resetLayout()
                    }
                }
            }
        }
    /**
     * Set to true by didAttach and to false by didDetach; it decides whether a newly assigned
     * layout is attached at once.
     */
    var isAttached : Boolean = false
        private set
    /**
     * Set by resetLayout, and cleared by didAttach or by the first layoutConverged check that
     * reads it.
     */
    var didResetLayout : Boolean = false
        private set

    /**
     * canvasScreen is built with this property's initial null value, so this setter is the only
     * way the Screen receives a sending delegate.
     */
    var layoutSendDelegate : ILayoutUpdateDelegate? = null
        set(value) {
            field = value
            canvasScreen.api = value
        }

    /**
     * Assigning the same delegate does nothing. Replacing a non-null delegate detaches first,
     * which cancels the cycle and clears the screen's sent cache.
     */
    var screenManagerDelegate : IScreenUpdatedDelegate? = null
        set(value) {
            if (value != field) {
                if (field != null) {
                    didDetach()
                }
                field = value
            }
        }

    /**
     * Reset to 0 at the start of each updateLayoutFieldsAsync and reported in that method's
     * analytics event.
     */
    private var sendProtocolMessageCounter : Int = 0

    var useScreenName : String? = null

    init {
        // The field is still null here, so didDetach is skipped. This matters because
        // renderCycleHandler and canvasScreen are declared below and are not yet initialized at
        // this point.
        screenManagerDelegate = screenManager
    }

    /**
     * Holds the layout and drawing queues and runs cycles. All queue and set access happens under
     * the lock of the AtomicVar that wraps each queue.
     */
    inner class RenderCycleHandler {
        /**
         * Lets only one setNeedsUpdateAsync task run its body at a time.
         */
        internal val currentUpdateMutex : Mutex = Mutex(false)
        /**
         * compareValues ranks a null zIndex below any number.
         */
        private val comparator : Comparator<View> = Comparator { a, b -> compareValues(a.zIndex, b.zIndex) }
        /**
         * Written by setNeedsUpdate and by the running task itself, and set back to null in that
         * task's finally block.
         */
        var currentUpdateTask : Task<Unit>? = null

        /**
         * Held for a whole converge loop and around a layout's didDetach, so detaching never
         * overlaps a running cycle.
         */
        internal val renderingMutex  = Mutex()

        /**
         * Views marked for layout, guarded by layoutPriorityQueue's lock. A view with a null
         * zIndex enters this set but not the queue, so further marks of it are ignored until the
         * set is cleared.
         */
        internal val layoutHashSet : HashSet<View> = HashSet()
        internal val layoutPriorityQueue = AtomicVar(TGenPriorityQueue(this.comparator))

        internal val renderingHashSet : HashSet<View> = HashSet()
        internal val renderingPriorityQueue = AtomicVar(TGenPriorityQueue(this.comparator))

        /**
         * A single thread runs launched marks in launch order. setNeedsUpdateAsync and didConverge
         * rely on this when they join a later launch.
         */
        private val setNeedsUpdateScope : CoroutineScope = TaskPlatform.createSingleThreadedCoroutineScope()

        /**
         * Returns before the view is queued, because queueing happens in the launched coroutine.
         */
        fun setNeedsLayout(v : View) {
            setNeedsUpdateScope.launch {
                this@RenderCycleHandler.layoutPriorityQueue.withLockAsync { queue ->
                    if (!this@RenderCycleHandler.layoutHashSet.contains(v)) {
                        this@RenderCycleHandler.layoutHashSet.add(v)
                        if (v.zIndex != null) {
                            queue.add(v)
                        }
                    }
                }
            }
        }

        /**
         * Unlike setNeedsLayout, this queues views whatever their zIndex; views with no zIndex are
         * dropped when dequeued.
         */
        fun setNeedsDisplay(v : View) {
            setNeedsUpdateScope.launch {
                this@RenderCycleHandler.renderingPriorityQueue.withLockAsync { queue ->
                    if (!this@RenderCycleHandler.renderingHashSet.contains(v)) {
                        this@RenderCycleHandler.renderingHashSet.add(v)
                        queue.add(v)
                    }
                }
            }
        }

        /**
         * isComplete != false holds when there is no task or the task is complete. A task that is
         * still running and not cancelled keeps this call from starting a second one.
         */
        fun setNeedsUpdate() {
            if (this.currentUpdateTask?.isComplete != false || this.currentUpdateTask?.cancelled == true) {
                this.currentUpdateTask = this.setNeedsUpdateAsync().onComplete {
                    Unit
                }
            }
        }

        // Assigns a z-index to the element and to all its descendants that have none yet
        private fun updateZIndexes(currentElement : View, foldStart : Int = 0) : Int {
            var start = foldStart
            if (currentElement.zIndex == null) {
                this@LayoutManager.prepareView(currentElement)
                currentElement.zIndex = start
                start += 1
            }
            return currentElement.subviews.fold(start) { next, subview -> this.updateZIndexes(subview, next) }
        }

        /**
         * Visibility is read when the update is requested, not when the task body runs.
         */
        fun setNeedsUpdateAsync() : Task<Unit> {
            val wasVisible = this@LayoutManager.isVisibleLayout()
            return Task {
                this@RenderCycleHandler.currentUpdateMutex.withLock {
                    try {
                        // Set current update task
                        this@RenderCycleHandler.currentUpdateTask = this@Task

                        // Stale entries from a cancelled cycle are dropped here so the marks below
                        // are not suppressed as duplicates; the marks already launched run first,
                        // so none of them records a view after the clear.
                        this@RenderCycleHandler.setNeedsUpdateScope.launch {
                            this@RenderCycleHandler.layoutPriorityQueue.withLockAsync { this@RenderCycleHandler.layoutHashSet.clear() }
                            this@RenderCycleHandler.renderingPriorityQueue.withLockAsync { this@RenderCycleHandler.renderingHashSet.clear() }
                        }.join()

                        // Every subview is marked for layout and drawing, so the converge loop
                        // redoes the whole tree and not just the views marked earlier.
                        this@LayoutManager.currentLayout?.also { currentLayout ->
                            // Update all zIndexes
                            val numberOfZIndexes = this@RenderCycleHandler.updateZIndexes(currentLayout)
                            currentLayout.setNeedsLayoutSubviews()
                            currentLayout.setNeedsDisplaySubviews()
                            this@LayoutManager.renderCycleHandler.renderLayoutAndUpdateTillConverged(wasVisible).await()
                            Log.d(TAG, "End Render Cycle - Set of ${numberOfZIndexes} zIndex")
                        // With no layout the cycle still runs (as in updateChangedLayout), so an
                        // empty screen is still activated when it becomes the current one.
                        } ?: this@LayoutManager.renderCycleHandler.renderLayoutAndUpdateTillConverged(wasVisible).await()

                    } finally {
                        // Clean current update task
                        this@RenderCycleHandler.currentUpdateTask = null
                    }
                }
            }
        }

        /**
         * Uses blocking locks, so it can be called from non-suspending code such as resetLayout.
         * It does not null currentUpdateTask; the cancelled task does that in its own finally
         * block.
         */
        fun cancelCurrent() {
            Log.d(TAG, "Cancel current render cycle ${this.currentUpdateTask?.hashCode() ?: 0}")
            this.currentUpdateTask?.cancel(BELRIVIOInterruptedException("Interrupted Layout Sending"))
            Log.d(TAG, "Cancelled current render cycle task, cleaning up now.. ${this.currentUpdateTask?.hashCode() ?: 0}")
            this.layoutPriorityQueue.withLockBlocking {
                this@RenderCycleHandler.layoutHashSet.clear()
                it.clear()
            }
            Log.d(TAG, "Cleaned up LayoutPriorityQueue. ${this.currentUpdateTask?.hashCode() ?: 0}")
            this.renderingPriorityQueue.withLockBlocking {
                this@RenderCycleHandler.renderingHashSet.clear()
                it.clear()
            }
            Log.d(TAG, "Cleaned up RenderingPriorityQueue. ${this.currentUpdateTask?.hashCode() ?: 0}")
        }

        /**
         * Views taken from the queue that are no longer in the current tree, are hidden, or are
         * detached from it (no superview and not the root) are dropped and not queued again. A
         * failure in _layoutSubviews goes to onError and the loop continues. Cancellation is
         * checked before the first view and after each one.
         */
        internal suspend fun renderLayout(cancellationToken: CancellationToken?) {
            var startTime = DateTime.now()
            Log.d(TAG, "Start layout")
            if (cancellationToken?.isCancellationRequested != true) {
                while (true) {
                    val renderLayoutView = this.getLayoutPriorityQueueElement() ?: break
                    this@LayoutManager.currentLayout?.findView { it == renderLayoutView }
                        ?.apply {
                            Log.d(TAG, "Layout view ${renderLayoutView.hashValue()}")
                            if (!renderLayoutView.hidden
                                && (renderLayoutView.superview != null || renderLayoutView == this@LayoutManager.currentLayout)) {
                                this@LayoutManager.prepareView(renderLayoutView)
                                try {
                                    renderLayoutView._layoutSubviews()
                                } catch (th : Throwable) {
                                    this@LayoutManager.layoutManagerDelegate.onError(th)
                                }
                                // A view that was laid out is always queued for drawing, so its
                                // canvas matches its new layout.
                                this@RenderCycleHandler.setNeedsDisplay(renderLayoutView)
                            }
                        }
                    if (cancellationToken?.isCancellationRequested == true) {
                        break
                    }
                }
            }
            Log.d(TAG, "Finish render layout ${DateTime.now().unixMillisLong - startTime.unixMillisLong}ms")
        }

        /**
         * Pops entries until one has a zIndex, removing every popped view from the set so it can
         * be marked again. It returns null only when the queue runs empty.
         */
        internal suspend fun getLayoutPriorityQueueElement() : View? {
            return this.layoutPriorityQueue.withLockAsync { queue ->
                var renderLayoutView : View? = null
                while (renderLayoutView == null && queue.size > 0) {
                    renderLayoutView = queue.removeHead()
                    this@RenderCycleHandler.layoutHashSet.remove(renderLayoutView)
                    if (renderLayoutView?.zIndex == null) {
                        renderLayoutView = null
                    }
                }
                renderLayoutView
            }
        }

        /**
         * Stops when the queue is empty or cancellation is requested. Each drawn canvas is
         * prepared and cleared before _draw and closed afterwards, even when _draw fails.
         */
        internal suspend fun renderElements(cancellationToken : CancellationToken?) {
            Log.d(TAG, "Start render elements")
            while (!(cancellationToken?.isCancellationRequested ?: false)) {
                this.getRenderPriorityQueueElement()
                    ?.also { v ->
                        this@LayoutManager.currentLayout
                            ?.findView { it == v }
                            ?.takeIf { !v.hidden }
                            ?.takeIf { v.superview != null || v == this@LayoutManager.currentLayout }
                            ?.apply {
                                this@LayoutManager.prepareView(v)
                                v.canvas?.prepare()
                                v.canvas?.clear()
                                try {
                                    v._draw().await()
                                } catch (th : Throwable) {
                                    this@LayoutManager.layoutManagerDelegate.onError(th)
                                }
                                v.canvas?.close()
                            }
                    } ?: break
            }
            Log.d(TAG, "Finish render elements")
        }

        /**
         * Same dequeue rule as getLayoutPriorityQueueElement, applied to the drawing queue and its
         * set.
         */
        internal suspend fun getRenderPriorityQueueElement() : View? {
            return this.renderingPriorityQueue.withLockAsync { queue ->
                var v : View? = null
                while (v == null && queue.size > 0) {
                    v = queue.removeHead()
                    this@RenderCycleHandler.renderingHashSet.remove(v)
                    if (v?.zIndex == null) {
                        v = null
                    }
                }
                v
            }
        }

        /**
         * A cycle asked for before its screen was made the shown one may lack the data that came
         * with it, so only the cycles asked for while it is shown ([wasVisible]) activate it.
         */
        internal fun renderLayoutAndUpdateTillConverged(wasVisible: Boolean) : Task<Unit> {
            // Each pass checks for cancellation (throwing if it is set) and lays out the queued
            // views. Elements are sent and drawing happens only when the layout queue has emptied;
            // otherwise the pass repeats. The loop ends once layoutConverged reports no queued
            // view and no pending element.
            return Task {
                this@LayoutManager.renderCycleHandler.withRenderingLock {
                    var layoutDidConverge : Boolean
                    Log.d(TAG, "Start render cycle ${this@Task.hashCode()}")
                    do {
                        this@Task.cancellationToken?.throwIfCancel()
                        this@LayoutManager.renderCycleHandler.renderLayout(this@Task.cancellationToken)
                        // The layout queue can still hold views here when renderLayout stopped for
                        // cancellation or when new marks landed after it finished.
                        if (this@LayoutManager.renderCycleHandler.layoutPriorityQueue.withLockAsync { it.size == 0 }) {
                            this@LayoutManager.canvasScreen.sendPendingElements()
                            this@LayoutManager.renderCycleHandler.renderElements(cancellationToken)
                            layoutDidConverge = this@LayoutManager.layoutConverged()
                        } else {
                            layoutDidConverge = false
                        }
                    } while (!layoutDidConverge)
                    // The delegate is notified only after the loop has converged.
                    if (wasVisible) this@LayoutManager.screenManagerDelegate?.screenWasUpdatedAsync(this@LayoutManager)?.await()
                    Log.d(TAG, "Finished render cycle ${this@Task.hashCode()}")
                }
            }
        }

        /**
         * Runs the same numbering, marking and converge loop as setNeedsUpdateAsync, but without
         * currentUpdateMutex, without recording currentUpdateTask and without clearing the sets.
         * didAttach calls this.
         */
        internal fun updateChangedLayout(cancellationToken: CancellationToken? = null) : Task<Unit> {
            val wasVisible = this@LayoutManager.isVisibleLayout()
            return Task {
                this@LayoutManager.currentLayout?.apply {
                    this@RenderCycleHandler.updateZIndexes(this)
                    this.setNeedsLayoutSubviews()
                    this.setNeedsDisplaySubviews()
                }
                this@LayoutManager.renderCycleHandler.renderLayoutAndUpdateTillConverged(wasVisible).await()
            }
        }

        /**
         * withLock releases renderingMutex whether call returns or throws, and the result of call
         * is returned from inside the lock.
         */
        suspend fun <T> withRenderingLock(call : suspend () -> T) : T {
            this.renderingMutex.withLock {
                Log.d(TAG, "In rendering lock ${this@LayoutManager.renderCycleHandler.currentUpdateTask?.hashCode() ?: 0}")
                return call()
            }
        }

        /**
         * Reports true only when both queues are empty and the screen has no pending elements.
         */
        suspend fun didConverge(): Boolean {
            // Waits for the marks launched so far (they run in call order), so none is still unqueued.
            this.setNeedsUpdateScope.launch {}.join()
            if (this.layoutPriorityQueue.withLockAsync { it.size } != 0) {
                return false
            }
            if (this.renderingPriorityQueue.withLockAsync { it.size } != 0
                || this@LayoutManager.canvasScreen.hasPendingElements) {
                return false
            }
            return true
        }
    }
    internal val renderCycleHandler : RenderCycleHandler = RenderCycleHandler()

    /**
     * Returns false when no screen manager delegate is set.
     */
    fun isVisibleLayout() : Boolean {
        return this.screenManagerDelegate?.isScreenActive(this) ?: false
    }

    /**
     * True only while a task exists that is not complete, which includes a cancelled task that has
     * not yet finished.
     */
    val isUpdating : Boolean
        get() = !(this.renderCycleHandler.currentUpdateTask?.isComplete ?: true)

    internal val canvasScreen : Screen = Screen(manageScreen, layoutSendDelegate)

    /**
     * Serializes layout swaps in the currentLayout setter.
     */
    private val currentLayoutMutex = Mutex()

    /**
     * prepareView gives this to views as their delegate, and the cycles send layout and draw
     * failures to its onError.
     */
    val layoutManagerDelegate: LayoutManagerInterface = LayoutManagerDelegate(this)

    /**
     * Views that are not of type T never reach the predicate and count as no match.
     */
    inline fun <reified T : InflatableView> findView(noinline predicate: (T) -> Boolean): T? {
        return this.currentLayout?.findView { (it as? T)?.let(predicate) ?: false } as? T
    }

    /**
     * resetLayout cancels the current task, so setNeedsUpdate sees it as cancelled and starts a
     * new cycle.
     */
    fun invalidateLayout() : Unit {
        this.resetLayout()
        this.setNeedsUpdate()
    }

    fun setNeedsUpdate() {
        this.renderCycleHandler.setNeedsUpdate()
    }

    fun setNeedsUpdateAsync() : Task<Unit> {
        return this.renderCycleHandler.setNeedsUpdateAsync()
    }

    /**
     * Each entry sets the value of the named view that findView returns. Cancellation is checked
     * before each entry. After all values are set, the method waits for a full update and then
     * records analytics.
     */
    fun updateLayoutFieldsAsync(infoMap: Map<String, String>, cancellationToken: CancellationToken? = null): Task<Unit> {
        return Task {
            val startTime = DateTime.now()
            this@LayoutManager.sendProtocolMessageCounter = 0
            infoMap.entries.forEach { entry ->
                cancellationToken?.throwIfCancel()
                (this@LayoutManager.currentLayout?.findView { it is InflatableView && it is View && it.name == entry.key }
                    as? View).let { inputField ->
                    Log.d(TAG, "Set field ${entry.key} to ${entry.value}")
                    // Keys with no view of a matching name leave inputField null and are
                    // skipped.
                    inputField?.value = entry.value
                }
            }
            this@LayoutManager.setNeedsUpdateAsync().await()
            Log.d(TAG, "Finished updating fields in ${DateTime.now().unixMillisLong - startTime.unixMillisLong}ms $infoMap")
            Platform.analytics.trackEvent("FINISH_UPDATE_FIELDS", hashMapOf(
                "numberOfFields" to "${infoMap.size}",
                "requests" to "$sendProtocolMessageCounter",
                "timePerRequest" to "${(DateTime.now().unixMillisLong - startTime.unixMillisLong) / sendProtocolMessageCounter.toDouble()}",
                "time" to "${DateTime.now().unixMillisLong - startTime.unixMillisLong}"
            ))
        }
    }

    /**
     * Does nothing when no layout is set.
     */
    fun didReceiveEvent(event: Event) {
        this.currentLayout?.also { layout ->
            layout.didReceiveEvent(event)
        }
    }

    /**
     * After a reset, the first check returns false and clears the flag, forcing one more pass
     * through the loop.
     */
    internal suspend fun layoutConverged() : Boolean {
        if (this.didResetLayout) {
            this.didResetLayout = false
            return false
        }
        return this.renderCycleHandler.didConverge()
    }

    /**
     * The flag is set before cancelling, so a cycle started afterwards runs at least one extra
     * pass.
     */
    internal fun resetLayout() {
        // This flag makes the next layoutConverged check fail once, so the loop runs another pass.
        this.didResetLayout = true
        this.canvasScreen.clear()
        this.currentLayout?.also {
            this.prepareView(it)
        }
        this.renderCycleHandler.cancelCurrent()
    }

    /**
     * isAttached is cleared first, so a layout assigned during or after detaching is reset rather
     * than attached.
     */
    fun didDetach() {
        runBlocking {
            this@LayoutManager.isAttached = false
            this@LayoutManager.detachLayout()
            this@LayoutManager.canvasScreen.clearSentCache()
        }
    }

    /**
     * The first cancel asks a running cycle to stop, so that taking renderingMutex does not wait
     * for a full converge loop. The second cancel empties the queues of marks made while the
     * layout detached.
     */
    internal suspend fun detachLayout() {
        this.renderCycleHandler.cancelCurrent()
        Log.d(TAG, "Cancelled successful ${this.renderCycleHandler.currentUpdateTask?.hashCode() ?: 0}")
        this.renderCycleHandler.withRenderingLock {
            Log.d(TAG, "Will detach layout ${this@LayoutManager.renderCycleHandler.currentUpdateTask?.hashCode() ?: 0}")
            this@LayoutManager.currentLayout?.didDetach()
            Log.d(TAG, "Did detach layout ${this@LayoutManager.renderCycleHandler.currentUpdateTask?.hashCode() ?: 0}")
            this@LayoutManager.renderCycleHandler.cancelCurrent()
        }
    }

    /**
     * The root gets a canvas and delegate before its didAttach is called, and its frame is set to
     * the device screen frame when one is known. An update then starts for the whole tree.
     */
    fun didAttach() {
        runBlocking {
            this@LayoutManager.isAttached = true
            this@LayoutManager.didResetLayout = false
            this@LayoutManager.currentLayout?.also {
                this@LayoutManager.prepareView(it)
                it.didAttach()
                this@LayoutManager.device.screenInfo?.frame?.let { frame -> it.frame = frame }
            }
            this@LayoutManager.renderCycleHandler.updateChangedLayout()
        }
    }

    /**
     * A canvas or delegate that a view already has is kept, so this call can be repeated freely.
     */
    internal fun prepareView(v : View) {
        if (v.canvas == null) {
            v.canvas = Canvas(canvasScreen, device.api.supportedFontFamilies)
        }
        if (v.delegate == null) {
            v.delegate = this.layoutManagerDelegate
        }
    }

    companion object {
        /**
         * The highest layout version the currentLayout setter accepts.
         */
        val supportsBelrivioLayoutVersion = Version("1.0")
        val TAG: String = LayoutManager::class.simpleName!!
    }
}
