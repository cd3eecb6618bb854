/*
 * Pairs a name and optional description with a KClass and a lambda producing a Task.
 */
package com.belrivio.core.android.platform

import com.belrivio.core.shared.promise.Task
import kotlin.reflect.KClass

data class QCTest(
        val name: String,
        val description: String = "",
        val dataType: KClass<*>,
        val task: () -> Task<*>
)
