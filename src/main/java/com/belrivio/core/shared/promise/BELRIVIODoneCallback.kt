package com.belrivio.core.shared.promise

interface BELRIVIODoneCallback<D> {
  fun onDone(result: D)
  companion object {
    // Lets a lambda stand in, e.g. BELRIVIODoneCallback<Int> { println(it) }.
    operator fun <D> invoke(callback: (D) -> Unit): BELRIVIODoneCallback<D> {
      return object : BELRIVIODoneCallback<D> {
        override fun onDone(result: D) = callback(result)
      }
    }
  }
}
