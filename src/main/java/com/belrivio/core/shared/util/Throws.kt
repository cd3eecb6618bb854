package com.belrivio.core.shared.util

import kotlin.reflect.KClass

/**
 * Runtime retention keeps the listed throwables readable through reflection.
 */
@Retention(AnnotationRetention.RUNTIME)
/**
 * Defines the throwables that a function may throw.
 * Does not apply to subclasses.
 */
annotation class Throws(vararg val value: KClass<out Throwable>)
