/*
 * Splits a raw reply into id, action and payload and wraps them in a Response built with the
 * request source's factory. Two formats are tried in order: the older '!id:action:payload' form,
 * then a newer form where the request's own action directly follows a two-digit hex id. Anything
 * matching neither throws MessageFormatException.
 */
package com.belrivio.core.shared.textprotocol.response

import com.belrivio.core.shared.exception.MessageFormatException
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocol.protocol.CRPProtocolRequest
import com.soywiz.klock.DateTime

class ResponseParser() {
    companion object {
        //This message format checks if the message starts with '!' followed by two to three hex digits followed by a ':'.
        val OLD_MESSAGE_FORMAT = Regex("^![0-9A-Fa-f]{2,3}:[\\s\\S]*$")
    }

    fun <T> parseResponse(
        request: CRPProtocolRequest<T>,
        message: EncodedMessage,
        time: DateTime = DateTime.now(),
        terminator: Char = Response.TERMINATOR
    ): Response<T> {

        val messageAsString = message.toString()

        return if (messageAsString.matches(OLD_MESSAGE_FORMAT)) {
            val messageAsStringWithoutNL =
                if (messageAsString.isNotEmpty() && messageAsString.last() == terminator) messageAsString.substring(
                    0,
                    messageAsString.lastIndex
                ) else messageAsString
            // Example: '!1F:VER:01.02\r' loses the terminator and its first ':' is at index 3,
            // giving id '1F', action 'VER' and payload '01.02'; the index from the unstripped
            // string is valid because both strings share that prefix.
            val substring = messageAsStringWithoutNL.substring(messageAsString.indexOf(":") + 1)
            val id = messageAsString.substring(1, messageAsString.indexOf(":"))
            // The regex requires only the first colon, so the one after the action is checked
            // here.
            if (substring.indexOf(":") < 0) {
                throw MessageFormatException("Payload does not match valid response.", message)
            }
            val action: String = substring.substring(0, substring.indexOf(":"))
            val payload = substring.substring(substring.indexOf(":") + 1)
            Response(
                request,
                id,
                action,
                EncodedMessage(payload),
                request.requestSource.responseObjectFactory,
                time,
                message
            )
        } else if (messageAsString.matches(newMessageFormatForAction(request.action))) {
            val id = messageAsString.substring(1, 3)
            val action = request.action
            //Skips the '!', the two-digit id and the action.
            val payloadStartIndex = request.action.length + 3
            // Example: action 'VER' and message '!0AVER12xyz' give start index 6, so the payload
            // is '12xyz'; digits after the action and any trailing terminator stay in the payload.
            val payload = message.slice(IntRange(payloadStartIndex, message.size-1))


            Response(
                request,
                id,
                action,
                payload,
                request.requestSource.responseObjectFactory,
                time,
                message
            )

        } else {
            throw MessageFormatException("Payload does not match valid response.", message)
        }
    }

    /**
     * The action is escaped so its characters match literally.
     */
    fun newMessageFormatForAction(action: String): Regex {
        return Regex("^![0-9A-Fa-f]{2}${Regex.escape(action)}[0-9]{0,2}[\\s\\S]*")
    }

}
