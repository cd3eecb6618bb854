package com.belrivio.core.shared.promise

import com.belrivio.core.shared.exception.BELRIVIOInterruptedException

/**
 * A BELRIVIOInterruptedException subtype, so its handlers also catch timeouts.
 */
class TimeoutException(message: String = "Timeout Occurred") : BELRIVIOInterruptedException(message)
