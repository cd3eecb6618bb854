/*
 * Describes a node in an inflated view tree with a text value, a parent link and children, and
 * searches that tree.
 */
package com.belrivio.core.shared.layout.inflater

import com.belrivio.core.shared.layout.View

interface InflatableView
{
	var value: String

	fun removeFromSuperview()

	val subviews: List<InflatableView>

	val superview: InflatableView?

	fun addSubview(view: InflatableView)

	fun findView(predicate: (view: InflatableView) -> Boolean): InflatableView?
	{
		val queue = arrayListOf<InflatableView>().apply {
			add(this@InflatableView)
		}

		val explored = mutableSetOf<InflatableView>()

		while (queue.size > 0)
		{
			val view = queue.first()
			queue.remove(view)
			explored.add(view)

			if (predicate(view))
			{
				return view
			}

			// Prepending the children keeps the search depth-first in pre-order. A root with
			// children A and B, where A has child C, is checked as root, A, C, B. The explored set
			// skips views already reached.
			queue.addAll(0, view.subviews.filter { !explored.contains(it) })
		}

		return null
	}

	fun findViewByName(name: String) = findView {
		(it as? View)?.name == name
	} as? View
}
