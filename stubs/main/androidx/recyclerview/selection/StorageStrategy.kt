// Replacement for androidx.recyclerview.selection.StorageStrategy (not served): only the members the code calls.
package androidx.recyclerview.selection

/** Names the key type of a selection. */
class StorageStrategy<K> private constructor(val keyType: Class<K>) {
    companion object {
        @JvmStatic
        fun createLongStorage(): StorageStrategy<Long> = StorageStrategy(Long::class.javaObjectType)
    }
}
