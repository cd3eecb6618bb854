/*
 * Signals an invalid response as a text-protocol error, with a default message when none is given.
 */
package com.belrivio.core.shared.exception

class ResponseInvalidException(s: String = "Response Invalid") : TextProtocolException(s)
