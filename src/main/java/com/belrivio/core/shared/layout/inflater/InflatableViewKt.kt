/*
 * Typed wrappers over findView. The reified T allows the type check at runtime, and each returns
 * the first match in findView's order cast to T, or null.
 */
package com.belrivio.core.shared.layout.inflater

import com.belrivio.core.shared.layout.View

inline fun <reified T: InflatableView> InflatableView.findViewInstance(crossinline predicate: (view: T) -> Boolean = { true }): T? = findView {
	it is T && predicate(it)
} as T?

inline fun <reified T: View> InflatableView.findViewByNameInstance(name: String): T? = findView {
	it is T && it.name == name
} as T?
