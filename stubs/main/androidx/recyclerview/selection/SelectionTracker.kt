// Replacement for androidx.recyclerview.selection.SelectionTracker (not served): a small working selection.
package androidx.recyclerview.selection

import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps the selected keys of a RecyclerView. A tap on a row toggles it, as far as the
 * SelectionPredicate allows; without multiple selection, selecting a key drops the others.
 * Each change redraws the rows whose state changed.
 */
class SelectionTracker<K> private constructor(
    val selectionId: String,
    private val recyclerView: RecyclerView,
    private val keyProvider: ItemKeyProvider<K>,
    private val detailsLookup: ItemDetailsLookup<K>,
    val storage: StorageStrategy<K>,
    private val predicate: SelectionPredicate<K>,
) {
    private val selected = LinkedHashSet<K>()

    init {
        val gestures = GestureDetector(recyclerView.context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                val key = detailsLookup.getItemDetails(e)?.getSelectionKey() ?: return false
                return if (isSelected(key)) deselect(key) else select(key)
            }
        })
        recyclerView.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                gestures.onTouchEvent(e)
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        })
    }

    fun hasSelection(): Boolean = selected.isNotEmpty()

    fun isSelected(key: K?): Boolean = key != null && key in selected

    /** Selects the key if the predicate allows it; returns whether the selection changed. */
    fun select(key: K): Boolean {
        if (key in selected || !predicate.canSetStateForKey(key, true)) return false
        val dropped = if (predicate.canSelectMultiple()) emptyList() else selected.toList()
        selected.removeAll(dropped)
        selected.add(key)
        changed(dropped + key)
        return true
    }

    /** Deselects the key if the predicate allows it; returns whether the selection changed. */
    fun deselect(key: K): Boolean {
        if (key !in selected || !predicate.canSetStateForKey(key, false)) return false
        selected.remove(key)
        changed(listOf(key))
        return true
    }

    /** Clears the whole selection; returns whether there was one. */
    fun clearSelection(): Boolean {
        if (selected.isEmpty()) return false
        val dropped = selected.toList()
        selected.clear()
        changed(dropped)
        return true
    }

    /** Redraws the rows of these keys. */
    private fun changed(keys: List<K>) {
        keys.map { keyProvider.getPosition(it) }.filter { it != RecyclerView.NO_POSITION }
            .forEach { recyclerView.adapter?.notifyItemChanged(it) }
    }

    /** Decides which keys may change state and whether more than one may be selected. */
    abstract class SelectionPredicate<K> {
        abstract fun canSetStateForKey(key: K, nextState: Boolean): Boolean
        abstract fun canSetStateAtPosition(position: Int, nextState: Boolean): Boolean
        abstract fun canSelectMultiple(): Boolean
    }

    class Builder<K>(
        private val selectionId: String,
        private val recyclerView: RecyclerView,
        private val keyProvider: ItemKeyProvider<K>,
        private val detailsLookup: ItemDetailsLookup<K>,
        private val storage: StorageStrategy<K>,
    ) {
        private var predicate: SelectionPredicate<K> = object : SelectionPredicate<K>() {
            override fun canSetStateForKey(key: K, nextState: Boolean) = true
            override fun canSetStateAtPosition(position: Int, nextState: Boolean) = true
            override fun canSelectMultiple() = true
        }

        fun withSelectionPredicate(predicate: SelectionPredicate<K>): Builder<K> {
            this.predicate = predicate
            return this
        }

        fun build(): SelectionTracker<K> =
            SelectionTracker(selectionId, recyclerView, keyProvider, detailsLookup, storage, predicate)
    }
}
