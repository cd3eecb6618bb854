package com.belrivio.core.shared.data

import com.soywiz.korio.concurrent.atomic.KorAtomicBase

/**
 * Each list owns its own atomic root, last and size.
 */
class AtomicLinkedList<T> : LinkedList<T>() {
	private val root = nimAtomic<ListNode<T>?>(null)
	private val last = nimAtomic<ListNode<T>?>(null)
	private val localSize = nimAtomic(0)

	override fun getRoot(): KorAtomicBase<ListNode<T>?> = root
	override fun getLast(): KorAtomicBase<ListNode<T>?> = last
	override fun getLocalSize(): KorAtomicBase<Int> = localSize

	override fun <T> listNode(data: T, providedNext: ListNode<T>?): ListNode<T> = AtomicListNode(data, providedNext)
	/**
	 * Derived lists stay atomic.
	 */
	override fun linkedList(): LinkedList<T> = AtomicLinkedList()

	/**
	 * Inner class, so each node keeps a reference to its owning list.
	 */
	inner class AtomicListNode<T>(data: T, providedNext: ListNode<T>? = null) : ListNode<T>(data, providedNext) {
		private val atomicNext = nimAtomic(providedNext)

		override fun getAtomicNext(): KorAtomicBase<ListNode<T>?> = atomicNext
	}
}
