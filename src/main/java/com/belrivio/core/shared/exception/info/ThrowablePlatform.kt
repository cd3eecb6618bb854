package com.belrivio.core.shared.exception.info

object ThrowablePlatform {
    /**
     * Empty method and file names with lineNumber 0 mark this as a synthetic separator frame.
     */
    fun createThrowableStackElement(info: String): Any = StackTraceElement(info, "", "", 0)

    // Drops the first element, which is this method itself.
    fun getStackUntilHere(): Array<Any> {
        val stack = Exception().stack
        return stack.copyOfRange(1, stack.size)
    }
}
