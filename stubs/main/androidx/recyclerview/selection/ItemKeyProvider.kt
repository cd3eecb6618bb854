// Replacement for androidx.recyclerview.selection.ItemKeyProvider (not served): base of StableIdKeyProvider.
package androidx.recyclerview.selection

/** Maps between adapter positions and selection keys. */
abstract class ItemKeyProvider<K> {
    abstract fun getKey(position: Int): K?
    abstract fun getPosition(key: K): Int
}
