/*
 * Turns a Response into its typed result object; factory is declared to throw
 * TextProtocolException.
 */
package com.belrivio.core.shared.textprotocol.response

import com.belrivio.core.shared.exception.TextProtocolException
import com.belrivio.core.shared.util.Throws

interface ResponseObjectFactory<T> {
    @Throws(TextProtocolException::class)
    fun factory(response: Response<T>): T
}
