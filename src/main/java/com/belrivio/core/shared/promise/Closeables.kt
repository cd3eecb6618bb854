/*
 * Gathers Closeable items through += and -=. close passes the gathered list to the library's list
 * close helper.
 */
package com.belrivio.core.shared.promise

import com.soywiz.korio.lang.Closeable
import com.soywiz.korio.lang.close

class Closeables : CloseableCallback {
  val list = mutableListOf<Closeable>()
  override fun close() {
    list.close()
  }

  operator fun plusAssign(closeable: Closeable) {
    list.add(closeable)
  }

  operator fun minusAssign(closeable: Closeable) {
    list.remove(closeable)
  }
}
