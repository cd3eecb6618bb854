/*
 * Views the stack trace as Array<Any>; the setter leaves the trace unchanged if any element is not
 * a StackTraceElement.
 */
package com.belrivio.core.shared.exception.info

var Throwable.stack
    get() = stackTrace as Array<Any>
    set(value) {
        if (!value.any { it !is StackTraceElement })
            stackTrace = value.map { it as StackTraceElement }.toTypedArray()
    }
