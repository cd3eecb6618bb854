package com.belrivio.core.shared.promise

interface BELRIVIOFailCallback<F> {
  fun onFail(result: F)
  companion object {
    // Lets a lambda stand in, e.g. BELRIVIOFailCallback<Throwable> { log(it) }.
    operator fun <T> invoke(callback: (T) -> Unit): BELRIVIOFailCallback<T> {
      return object : BELRIVIOFailCallback<T> {
        override fun onFail(result: T) = callback(result)
      }
    }
  }
}
