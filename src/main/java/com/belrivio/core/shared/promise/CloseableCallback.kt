/*
 * A Closeable built from a lambda that runs on close. plus combines two of them, and the result
 * closes the left operand, then the right.
 */
package com.belrivio.core.shared.promise

import com.soywiz.korio.lang.Closeable

interface CloseableCallback : Closeable {
  operator fun plus(callback: CloseableCallback): CloseableCallback = listOf(this, callback).closeable()

  companion object {
    operator fun invoke(callback: () -> Unit): CloseableCallback {
      return object : CloseableCallback {
        override fun close() {
          callback()
        }
      }
    }
  }
}
