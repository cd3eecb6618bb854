package com.belrivio.core.android.uart

import java.util.Collections
import java.util.LinkedList
import java.util.NoSuchElementException

import kotlin.ranges.IntRange

/**
 * Queue that uses a linked list to store elements, all its operations
 * are atomic and synchronize the private linked list.
 *
 * Only implement those functions that are required.
 */
class AtomicBuffer<T>: Collection<T> {

    /**
     * This list is also the lock object; it is only reassigned in slice, on a buffer not yet
     * shared.
     */
    private var list = LinkedList<T>()

    override val size: Int
        get() = synchronized(list) { list.size }

    // element methods
    fun push(element: T) = synchronized(list) { list.push(element) }
    fun add(index: Int, element: T) = synchronized(list) { list.add(index, element) }
    /**
     * push inserts at the head and add at the tail; pop always takes the head.
     */
    fun add(element: T) { synchronized(list) { list.add(element) } }
    fun removeAt(index: Int) { synchronized(list) { list.removeAt(index) } }
    /**
     * Returns null when empty, which cannot be told apart from a stored null element.
     */
    fun pop(): T? {
        return synchronized(list) {
            try {
                list.pop()
            } catch (e: NoSuchElementException) {
                e.printStackTrace()
                null
            }
        }
    }
    fun remove(find: T) { synchronized(list) { list.remove(find) } }

    // queue methods
    fun popUntilMax(maxElements: Int) =
        synchronized(list) {
            // Drops elements from the head until at most maxElements remain; zero empties the
            // buffer.
            while (list.size > maxElements) {
                list.pop()
            }
        }

    fun clear() = synchronized(list) { list.clear() }

    // Collection<T>
    override fun contains(element: T): Boolean = synchronized(list) { list.contains(element) }
    override fun containsAll(elements: Collection<T>): Boolean = synchronized(list) { list.containsAll(elements) }
    // A buffer holding a single null element is not empty.
    override fun isEmpty(): Boolean = synchronized(list) { list.isEmpty() }



    // Iterate though the list, return the first element
    // matching the predicate, null if not found.
    fun find(
        predicate: (T) -> Boolean
    ): T? = synchronized(list) {
        // The return exits the lock block early; synchronized still releases the monitor.
        list.forEach { if(predicate(it)) return it }
        null
    }

    fun findLast(
        predicate: (T) -> Boolean
    ): T? = synchronized(list) {
        // Iterate though the list from last to first, return the first element
        // matching the predicate, null if not found.
        list.asReversed().forEach { if(predicate(it)) return it }
        null
    }

    fun indexOfLast(predicate: (T) -> Boolean): Int =
        synchronized(list) {
            // Iterate though the list from last to first, return the index of the first element
            // matching the predicate, -1 if not found.
            var index = list.size - 1
            // index moves down in step with the reversed walk, so it is the position in the
            // original order.
            list.asReversed().forEach { if(predicate(it)) return index else index -= 1}
            -1
        }

    fun indexOfFirst(predicate: (T) -> Boolean): Int =
        synchronized(list) {
            list.forEachIndexed{index, it ->
                if(predicate(it)) return index
            }
            -1
        }

    fun firstOrNull(): T? = synchronized(list) { list.firstOrNull() }
    fun lastOrNull(): T? = synchronized(list) { list.lastOrNull() }

    // mutable collection and extention methods
    fun forEach(action: (T) -> Unit) = synchronized(list) { list.forEach { action(it) } }

    fun indexOf(element: T): Int = synchronized(list) { list.indexOf(element) }

    fun slice(intRange: IntRange) = synchronized(list) {
        val newList = list.slice(intRange)
        val result = AtomicBuffer<T>()
        // The result gets its own copy, so changes to it leave this buffer untouched.
        result.list = LinkedList<T>(newList)
        return@synchronized result
    }

    fun removeAll(elements: AtomicBuffer<T>) { synchronized(list) { list.removeAll(elements.list) } }
    fun addAll(index: Int, elements: AtomicBuffer<T>) { synchronized(list) { list.addAll(index, elements.list) } }
    fun removeAll(predicate: (T) -> Boolean) = synchronized(list) { list.removeAll(predicate) }




    // Translate these methods by returning the appropriate value.
    override fun iterator(): Iterator<T> = synchronized(list) { Collections.unmodifiableList(list).iterator() }
    fun joinToString(separator: String): String = synchronized(list) { list.joinToString(separator) }
}
