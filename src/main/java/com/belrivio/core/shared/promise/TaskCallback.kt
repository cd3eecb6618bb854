/*
 * A callback that is handed a Task through run, e.g. TaskCallback<Int> { task -> println(task) }.
 */
package com.belrivio.core.shared.promise

interface TaskCallback<T> {
  fun run(task: Task<T>)
  companion object {
    operator fun <T> invoke(callback: (Task<T>) -> Unit): TaskCallback<T> {
      return object : TaskCallback<T> {
        override fun run(task: Task<T>) = callback(task)
      }
    }
  }
}
