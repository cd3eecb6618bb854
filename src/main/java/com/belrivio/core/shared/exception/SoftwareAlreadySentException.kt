/*
 * Marks the already-sent kind of software-upgrade failure, with an optional cause.
 */
package com.belrivio.core.shared.exception

class SoftwareAlreadySentException(message: String, cause: Throwable? = null) : SoftwareUpgradeException(message, cause)
