// Replacement for androidx.recyclerview.selection.ItemDetailsLookup (not served): only the members the code calls.
package androidx.recyclerview.selection

import android.view.MotionEvent

/** Finds the item under a touch event, so that the tracker knows which row was tapped. */
abstract class ItemDetailsLookup<K> {
    abstract fun getItemDetails(event: MotionEvent): ItemDetails<K>?

    /** Position and selection key of one item. */
    abstract class ItemDetails<K> {
        abstract fun getPosition(): Int
        abstract fun getSelectionKey(): K?
    }
}
