/*
 * A LinkedList whose root, last, size and each node's next link are held in nimAtomic references.
 * Its factory overrides supply AtomicListNode instances and new AtomicLinkedList objects, so nodes
 * and lists created through them keep these atomic fields.
 */
package com.belrivio.core.shared.data

import com.soywiz.korio.concurrent.atomic.KorAtomicBase

class AtomicLinkedList<T> : LinkedList<T>() {
	override val root: KorAtomicBase<ListNode?> = nimAtomic<ListNode?>(null)
	override val last: KorAtomicBase<ListNode?> = nimAtomic<ListNode?>(null)
	override val localSize: KorAtomicBase<Int> = nimAtomic(0)

	override fun listNode(data: T, providedNext: ListNode?): ListNode = AtomicListNode(data, providedNext)
	override fun linkedList(): LinkedList<T> = AtomicLinkedList()

	inner class AtomicListNode(data: T, providedNext: ListNode? = null) : ListNode(data, providedNext) {
		override val atomicNext: KorAtomicBase<ListNode?> = nimAtomic(providedNext)
	}
}
