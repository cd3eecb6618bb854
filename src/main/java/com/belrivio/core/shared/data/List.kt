/*
 * Removes elements from the front until size is at most max; a negative max empties the list.
 */
package com.belrivio.core.shared.data

fun <T> MutableList<T>.popUntilMax(max: Int) {
	while (size > max && size > 0) {
		removeAt(0)
	}
}
