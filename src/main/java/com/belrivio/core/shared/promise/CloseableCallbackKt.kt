/*
 * Closes every callback in a list, iterator or iterable in order. The wrappers read the collection
 * only when closed, so items added later are included.
 */
package com.belrivio.core.shared.promise

import com.soywiz.korio.lang.close

fun List<CloseableCallback>.closeable(): CloseableCallback {
  return CloseableCallback {
    this.close()
  }
}

fun List<CloseableCallback>.close() {
  for (e in this) e.close()
}

fun Iterator<CloseableCallback>.close() {
  for (e in this) e.close()
}

fun Iterable<CloseableCallback>.closeable(): CloseableCallback = CloseableCallback {
  this.close()
}
