/*
 * Appends another stack to this throwable's own trace, with a boundary marker element between
 * them.
 */
package com.belrivio.core.shared.exception.info

fun Throwable.mergeStacks(otherStack: Array<Any>, boundary: String = "--- MERGE BOUNDARY ---") {
    stack = arrayOf(*stack, ThrowablePlatform.createThrowableStackElement(boundary), *otherStack)
}
