// Replacement for androidx.recyclerview.selection.StableIdKeyProvider (not served): keys are the adapter's stable ids.
package androidx.recyclerview.selection

import androidx.recyclerview.widget.RecyclerView

class StableIdKeyProvider(private val recyclerView: RecyclerView) : ItemKeyProvider<Long>() {
    override fun getKey(position: Int): Long? {
        val adapter = recyclerView.adapter ?: return null
        return if (position in 0 until adapter.itemCount) adapter.getItemId(position) else null
    }

    /** Position of the item with this id, or RecyclerView.NO_POSITION. */
    override fun getPosition(key: Long): Int {
        val adapter = recyclerView.adapter ?: return RecyclerView.NO_POSITION
        return (0 until adapter.itemCount).firstOrNull { adapter.getItemId(it) == key }
            ?: RecyclerView.NO_POSITION
    }
}
