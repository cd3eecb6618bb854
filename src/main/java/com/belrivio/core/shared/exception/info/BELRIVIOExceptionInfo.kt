/*
 * Classifies any Throwable as ignorable, critical or user-presentable and builds its user and
 * developer messages, all from one global object. Each query first asks
 * platformSpecificExceptionInfo. Only when that hook is absent or answers null do the shared rules
 * run. Those rules check ignorableExceptions, then the exception's own BELRIVIOExceptionInterface
 * answers, and otherwise use plain defaults.
 */
package com.belrivio.core.shared.exception.info

import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException
import com.belrivio.core.shared.exception.bluetooth.BluetoothNotInitializedException
import com.belrivio.core.shared.exception.bluetooth.BluetoothPermissionException
import com.belrivio.core.shared.promise.TimeoutException
import java.util.concurrent.CancellationException
import kotlin.reflect.KClass

object BELRIVIOExceptionInfo {
    // Platform hook that is asked first; a null answer falls back to the shared rules below.
    var platformSpecificExceptionInfo: PlatformSpecificExceptionInfo? = null

    /**
     * Matched by exact runtime class, so a subclass of a listed exception does not match. Being
     * mutable, classes added at runtime affect the next isIgnorable call.
     */
    @JvmStatic
    val ignorableExceptions: MutableSet<KClass<out Throwable>> = mutableSetOf(
        BluetoothDisconnectedException::class,
        BluetoothNotInitializedException::class,
        BluetoothPermissionException::class,
        CancellationException::class,
        TimeoutException::class,
    )

    /**
     * A class in ignorableExceptions is ignorable; other BELRIVIOExceptionInterface types decide
     * for themselves.
     */
    @JvmStatic
    fun isIgnorable(throwable: Throwable) = platformSpecificExceptionInfo?.isIgnorable(throwable) ?:
        (throwable::class in ignorableExceptions || when (throwable) {
            is BELRIVIOExceptionInterface -> throwable.isIgnorable()
            else -> false
        })

    @JvmStatic
    fun isCritical(throwable: Throwable) = platformSpecificExceptionInfo?.isCritical(throwable) ?:
        when (throwable) {
            is BELRIVIOExceptionInterface -> throwable.isCritical()
            else -> false
        }

    /**
     * If optUserMessage is null, the plain message is used instead. Example: a message "x" yields
     * "x", while a null or empty message yields a text naming the simple class name.
     */
    @JvmStatic
    fun userMessage(throwable: Throwable) = platformSpecificExceptionInfo?.userMessage(throwable) ?:
        (throwable as? BELRIVIOExceptionInterface)?.optUserMessage() ?:
        if (throwable.message?.isNotEmpty() == true) throwable.message!!
        else "Unknwon exception ${throwable::class.simpleName}"

    @JvmStatic
    fun isUserPresentable(throwable: Throwable) = platformSpecificExceptionInfo?.isUserPresentable(throwable) ?:
        when (throwable) {
            is BELRIVIOExceptionInterface -> throwable.isUserPresentable()
            else -> false
        }

    /**
     * For a non-interface IllegalStateException with message m, this gives "IllegalStateException
     * m".
     */
    @JvmStatic
    fun developerMessage(throwable: Throwable) = platformSpecificExceptionInfo?.developerMessage(throwable) ?:
        when (throwable) {
            is BELRIVIOExceptionInterface -> throwable.developerMessage()
            else -> throwable.message?.let { "${throwable::class.simpleName} $it" } ?: throwable::class.simpleName ?: ""
        }
}
