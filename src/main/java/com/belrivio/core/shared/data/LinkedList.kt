/*
 * Keeps a singly linked list of ListNode objects, with atomic references to the head (root) and
 * tail (last) and a separately stored element count. Most mutating methods run under one kotlinx
 * Mutex through runBlockWithMutex, and that mutex is not reentrant. A method that already holds
 * the lock must therefore call the others with doWithoutMutex = true, as add(element), popUntilMax
 * and addAll(Collection) do. ListNode does the per-node work recursively along next links, and the
 * list then fixes root, last and the count itself.
 */
package com.belrivio.core.shared.data

import com.belrivio.core.shared.promise.runBlocking
import com.soywiz.korio.concurrent.atomic.KorAtomicBase
import com.soywiz.korio.concurrent.atomic.korAtomic
import com.soywiz.korio.lang.InvalidArgumentException
import com.soywiz.korio.util.length
import java.util.ConcurrentModificationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

open class LinkedList<T>: Collection<T> {
    /**
     * Head node, or null when the list is empty.
     */
    protected open val root: KorAtomicBase<ListNode?> = korAtomic(null)
    /**
     * Tail node, kept so appends start at the end without walking the chain.
     */
    protected open val last: KorAtomicBase<ListNode?> = korAtomic(null)
    /**
     * Element count, stored so size is read without walking the nodes; several methods recompute
     * it afterwards from root.value.size.
     */
    protected open val localSize: KorAtomicBase<Int> = korAtomic<Int>(0)

    override val size: Int
        get() = localSize.value

    val mutex = Mutex()

    /**
     * Factory for nodes and lists, so subclasses can supply their own node and list types.
     */
    protected open fun listNode(data: T, providedNext: ListNode? = null): ListNode {
        return ListNode(data, providedNext)
    }

    protected open fun linkedList(): LinkedList<T> {
        return LinkedList()
    }

    @JvmOverloads
    fun add(element: T, doWithoutMutex: Boolean = false): Int {
        // Appends by inserting at position size while already holding the lock, so the inner call
        // skips the mutex.
        return runBlockWithMutex(doWithout = doWithoutMutex) { add(size, element, true) }
    }

    @JvmOverloads
    fun add(index: Int, element: T, doWithoutMutex: Boolean = false): Int = runBlockWithMutex(doWithout = doWithoutMutex) {
        if (index == 0) {
            if (!root.compareAndSet(root.value, listNode(element, root.value))) {
                throw ConcurrentModificationException("Value of ${root.value} is not okay")
            }
            // Sets last only when the list was empty, so the first node becomes both head and
            // tail.
            last.compareAndSet(null, root.value!!)
        } else if (index == size) {
            // Appends after the tail; ListNode.add returns the new node, which becomes last.
            last.compareAndSet(last.value, last.value!!.add(element))
        } else {
            root.value?.add(index, element) ?: throw IndexOutOfBoundsException("Index $index out of bounds")
        }
        localSize.incrementAndGet()
    }

    fun addFirst(element: T) {
        add(0, element)
    }

    override fun isEmpty(): Boolean = runBlockWithMutex { root.value == null }

    override fun contains(element: T): Boolean = root.value?.contains(element) ?: false

    override fun containsAll(elements: Collection<T>): Boolean = root.value?.containsAll(elements) ?: elements.isEmpty()

    @JvmOverloads
    fun pop(doWithoutMutex: Boolean = false): T? = runBlockWithMutex(doWithoutMutex) {
        val poppedValue = root.value
        root.compareAndSet(root.value, root.value?.next)
        // Clears last only when the popped node was also the tail, which is the single-element
        // case.
        last.compareAndSet(poppedValue, null)
        if (poppedValue != null) localSize.decrementAndGet()
        poppedValue?.data
    }

    fun popUntilMax(maxElements: Int) {
        runBlockWithMutex {
            while(size > maxElements) {
                // Passes true because this call already holds the mutex.
                pop(true)
            }
        }
    }

    /**
     * Returns the result of resetting the counter.
     */
    fun clear(): Boolean = runBlockWithMutex {
        root.compareAndSet(root.value, null)
        last.compareAndSet(last.value, null)
        localSize.compareAndSet(localSize.value, 0)
    }

    fun forEach(action: (T) -> Unit): Unit? = runBlockWithMutex { root.value?.forEach(action) }

    fun indexOf(element: T): Int = runBlockWithMutex { root.value?.indexOf(0, element) ?: -1 }

    open fun slice(intRange: IntRange): LinkedList<T> = runBlockWithMutex {
        val newList = linkedList()
        // The iterator walks from the current root without taking the lock, which is already held
        // here.
        val myIter = iterator()
        if (intRange.last >= size) {
            throw IndexOutOfBoundsException("List only has ${size} members: ${toList()}. You requested index ${intRange.last}.")
        }
        (0..intRange.last).toList().forEach {
            if (it < intRange.first) {
                myIter.next()
            } else {
                newList.add(myIter.next())
            }
        }
        newList
    }

    fun removeAll(elements: LinkedList<T>): Boolean = runBlockWithMutex {
        // Node-level removeAll checks only successors, so the head is tested separately
        // afterwards, and only once.
        root.value?.removeAll(elements)
        if (root.value != null && elements.contains(root.value!!.data)) {
            root.compareAndSet(root.value,root.value!!.next)
        }
        // Recomputes tail and count by walking the remaining chain.
        last.compareAndSet(last.value, root.value?.last)
        localSize.compareAndSet(localSize.value, (root.value?.size ?: 0))
    }

    fun addAll(index: Int, elements: LinkedList<T>): Boolean = runBlockWithMutex {
        if (index == 0) {
            // Copies the other list's nodes, then splices a copy of this list's nodes after them.
            // With this [a,b] and elements [x,y], the new chain is x,y,a,b.
            elements.root.value?.let { rootValue ->
                val valueCopy = rootValue.copy()
                valueCopy.addAll(valueCopy.size, this@LinkedList)
                root.compareAndSet(root.value, valueCopy)
                if (last.value == null) {
                    last.compareAndSet(null, elements.last.value)
                }
            }
        } else if (index == size) {
            // Splices a copy of elements right after the current tail, then moves last to the new
            // end.
            last.value!!.addAll(1, elements)
            last.compareAndSet(last.value, last.value!!.last)
        } else {
            root.value?.addAll(index, elements) ?: throw IndexOutOfBoundsException("Index $index out of bounds")
        }

        localSize.compareAndSet(localSize.value, size + elements.size)
    }

    fun addAll(index: Int, elements: Collection<T>) {
        runBlockWithMutex {
            var local = index
            // Inserts one element at a time at increasing positions, so the collection's order is
            // kept.
            elements.forEach {
                add(local, it, true)
                local += 1
            }
        }
    }

    fun find(predicate: (T) -> Boolean): T? {
       return root.value?.find(predicate)
    }

    fun findLast(predicate: (T) -> Boolean): T? {
        return root.value?.findLast(predicate)
    }

    fun indexOfLast(predicate: (T) -> Boolean): Int = root.value?.indexOfLast(0, predicate) ?: -1

    fun indexOfFirst(predicate: (T) -> Boolean): Int = root.value?.indexOfFirst(0, predicate) ?: -1

    fun firstOrNull(): T? = root.value?.data

    fun lastOrNull(): T? = last.value?.data

    fun removeAt(index: Int): Boolean = runBlockWithMutex {
        if (index == 0) {
            // Index 0 drops the head directly; other indices are unlinked by the predecessor node.
            root.value = root.value?.next
        } else {
            root.value?.removeAt(index)
        }

        last.compareAndSet(last.value, root.value?.last)
        localSize.compareAndSet(localSize.value, (root.value?.size ?: 0))
    }

    fun delete(range: IntRange) {
        runBlockWithMutex {
            // Rejects any range reaching past the end before anything is unlinked.
            if (range.last >= size) throw IndexOutOfBoundsException()
            if (range.first == 0 && range.last == size - 1) {
                root.compareAndSet(root.value, null)
                last.compareAndSet(last.value, null)
            } else if (range.first == 0 && range.last == size - 2) {
                // Range 0..size-2 removes everything except the tail, so the tail becomes the
                // head.
                root.compareAndSet(root.value, last.value)
            } else {
                // Rebuilds links from the head. See ListNode.delete for how nodes inside the range
                // are skipped.
                root.compareAndSet(root.value, root.value?.delete(0, range))
                last.compareAndSet(last.value, root.value?.last)
            }
            // Throws if the count changed between reading it and swapping it.
            if (!localSize.compareAndSet(localSize.value, size - range.length)) {
                throw ConcurrentModificationException()
            }
        }
    }

    fun remove(find: T?) {
        runBlockWithMutex {
            // A null argument leaves the list unchanged.
            if (find != null) {
                // Successor nodes holding find are unlinked first; the head is checked afterwards
                // and dropped at most once.
                root.value?.remove(find)
                if (root.value?.data == find) {
                    root.value = root.value?.next
                }
                last.compareAndSet(last.value, root.value?.last)
                localSize.compareAndSet(localSize.value, (root.value?.size ?: 0))
            }
        }
    }

    override fun iterator(): Iterator<T> {
        // The iterator captures root when it is created and reads the chain without the lock.
        return AtomicBufferIterator(this)
    }

    /**
     * Returns true when any node, including the head, matched the predicate.
     */
    fun removeAll(predicate: (T) -> Boolean): Boolean = runBlockWithMutex {
        val ret = root.value?.removeAll(predicate)
        if (root.value != null && predicate(root.value!!.data)) {
            root.compareAndSet(root.value, root.value?.next)
            last.compareAndSet(last.value, root.value?.last)
            localSize.compareAndSet(localSize.value, (root.value?.size ?: 0))
            true
        } else {
            last.compareAndSet(last.value, root.value?.last)
            localSize.compareAndSet(localSize.value, (root.value?.size ?: 0))
            ret ?: false
        }
    }

    fun joinToString(separator: String): String {
        return root.value?.joinToString(separator) ?: ""
    }

    /**
     * Runs [fn] while holding [mutex], or directly when [doWithout] is set.
     */
    @JvmOverloads
    protected fun <R> runBlockWithMutex(doWithout: Boolean = false, fn: () -> R): R {
        // Runs fn directly for callers that already hold the lock; otherwise blocks the current
        // thread until the mutex is acquired.
        return if (doWithout) {
            fn()
        } else {
            runBlocking {
                mutex.withLock {
                    fn()
                }
            }
        }
    }

    /**
     * Walks next links starting from the list's root at construction time.
     */
    open inner class AtomicBufferIterator(val list: LinkedList<T>) : Iterator<T> {
        val current = korAtomic<ListNode?>(null)

        init {
            current.compareAndSet(null, list.root.value)
        }

        override fun hasNext(): Boolean {
           return current.value != null
        }

        override fun next(): T {
            val temp = current.value
            current.compareAndSet(current.value, current.value?.next)
            // Calling next() after hasNext() has returned false throws on the null node.
            return temp!!.data
        }
    }

    /**
     * Node holding data and an atomic link to its successor. Most operations recurse along next,
     * one call per remaining node.
     */
    open inner class ListNode(val data: T, providedNext: ListNode? = null) {
        protected open val atomicNext: KorAtomicBase<ListNode?> = korAtomic(providedNext)
        val next: ListNode?
            get() = atomicNext.value

        /**
         * Walks to the end of the chain; for a lone node this is the node itself.
         */
        val last: ListNode
            get() = next?.last ?: this

        /**
         * Counts this node plus every node after it, by recursion.
         */
        val size: Int
            get() = (next?.size ?: 0) + 1

        fun add(element: T): ListNode {
            // Tries to attach at this node; if a successor exists, it recurses toward the tail.
            // Returns the node just created.
            if (!atomicNext.compareAndSet(null, listNode(element))) {
                return atomicNext.value!!.add(element)
            } else {
                return atomicNext.value!!
            }
        }

        /**
         * Index is relative to this node. Index 1 inserts directly after it, and larger values
         * recurse with index-1; values of 0 or less are rejected.
         */
        fun add(index: Int, element: T) {
            if (index > 0) {
                if (index == 1) {
                    atomicNext.compareAndSet(atomicNext.value, listNode(element, atomicNext.value))
                } else {
                    if (atomicNext.value == null) {
                        throw IndexOutOfBoundsException("Index not found")
                    } else {
                        atomicNext.value!!.add(index - 1, element)
                    }
                }
            } else {
                throw InvalidArgumentException("Index $index should not be passed to AtomicNode add.")
            }
        }

        fun addAll(index: Int, elements: LinkedList<T>) {
            if (index > 0) {
                if (index == 1) {
                    /*
                    * Splice a copy of the other list's nodes in right after this node
                     */
                    if (elements.root.value != null) {
                        val valueCopy = elements.root.value!!.copy()
                        // Links the copy's tail to this node's old successor before attaching the
                        // copy, so no nodes are dropped.
                        if (!valueCopy.last.atomicNext.compareAndSet(null, atomicNext.value)) throw Exception("Should not happen")
                        atomicNext.compareAndSet(atomicNext.value, valueCopy)
                    }
                } else {
                    if (atomicNext.value == null) {
                        throw IndexOutOfBoundsException("Index not found")
                    } else {
                        atomicNext.value!!.addAll(index - 1, elements)
                    }
                }
            } else {
                throw InvalidArgumentException("Index $index should not be passed to AtomicNode add")
            }
        }

        fun forEach(callback: (T) -> Unit) {
            callback(this.data)
            this.next?.forEach(callback)
        }

        /**
         * Index carries this node's position, so the first match returns its absolute index.
         */
        fun indexOf(index: Int, element: T): Int {
            return if (data == element) {
                index
            } else {
                this.next?.indexOf(index + 1, element) ?: -1
            }
        }

        fun contains(element: T): Boolean {
            return if (data == element) {
                true
            } else {
                this.next?.contains(element) ?: false
            }
        }

        /**
         * Removes entries equal to this node's data and passes the rest down; returns true once
         * nothing is left. With nodes [a,b] and {b,c}, c remains at the tail, so the result is
         * false.
         */
        fun containsAll(elements: Collection<T>): Boolean {
            val newList = mutableListOf<T>()
            elements.forEach {
                if (it != data) newList.add(it)
            }
            return if (newList.isEmpty()) true else this.next?.containsAll(newList) ?: newList.isEmpty()
        }

        fun find(predicate: (T) -> Boolean): T? {
            if (predicate(data)) return data
            return this.next?.find(predicate)
        }

        fun findLast(predicate: (T) -> Boolean): T? {
            // Searches the tail first, so a match nearer the end wins.
            val pre: T? = this.next?.findLast(predicate)
            if (pre != null) return pre

            if (predicate(data)) return data
            return null
        }

        fun indexOfFirst(index: Int, predicate: (T) -> Boolean): Int {
            return if (predicate(data)) {
                index
            } else {
                this.next?.indexOfFirst(index + 1, predicate) ?: -1
            }
        }

        fun indexOfLast(index: Int, predicate: (T) -> Boolean): Int {
            // The successor's result wins unless it is -1; this node's own index is returned only
            // after that.
            var pre = this.next?.indexOfLast(index + 1, predicate)
            if (pre != null && pre != -1) return pre
            if (predicate(data)) return index
            return -1
        }

        /**
         * Index 1 unlinks the direct successor; larger values recurse with index-1.
         */
        fun removeAt(index: Int) {
            if (index > 1) {
                this.next?.removeAt(index - 1)
            } else if (index == 1) {
                atomicNext.compareAndSet(this.next, this.next?.next)
            } else {
                throw InvalidArgumentException("Should not be smaller 1")
            }
        }

        fun remove (find: T) {
            // Clears matches deeper in the chain first, then unlinks a matching direct successor.
            this.next?.remove(find)
            if (this.next?.data == find) {
                atomicNext.compareAndSet(this.next, this.next?.next)
            }
        }

        fun removeAll (elements: Collection<T>) {
            this.next?.removeAll(elements)
            if (this.next != null && elements.contains(this.next!!.data)) {
                atomicNext.compareAndSet(this.next, this.next?.next)
            }
        }

        fun removeAll (predicate: (T) -> Boolean): Boolean {
            val ret = this.next?.removeAll(predicate)
            if (this.next != null && predicate(this.next!!.data)) {
                atomicNext.compareAndSet(this.next, this.next?.next)
                return true
            }
            return ret ?: false
        }

        fun joinToString(separator: String): String {
            return if (next != null) {
                "$data" + separator + next!!.joinToString(separator)
            } else {
                "$data"
            }
        }

        /**
         * Deep copy of the chain from this node onward, built recursively through listNode.
         */
        fun copy(): ListNode {
            return listNode(this.data, this.next?.copy())
        }

        /**
         * Returns the head of the chain that remains. For [a,b,c,d] with range 1..2, a links to
         * b.delete(1); b and c lie in the range and are skipped, and d is returned, giving a→d.
         */
        fun delete(index: Int, range: IntRange): ListNode? {
            if (index < range.first) {
                atomicNext.compareAndSet(this.next, this.next?.delete(index + 1, range))
                return this
            } else if (index >= range.first && index <= range.last) {
                return this.next?.delete(index + 1, range)
            } else {
                return this
            }
        }
    }

    companion object {
        /**
         * Simple class name, for use as a logging tag.
         */
        val TAG = LinkedList::class.simpleName!!
    }
}
