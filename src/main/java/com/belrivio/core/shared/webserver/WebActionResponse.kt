/*
 * Carries the outcome of one named web action and serialises it into a JSON object. Instances come
 * from the constructor or from the two factories, one for failures and one for successes with
 * data. toJson always writes the same five keys, name, success, data, message and throwable.
 * Message and throwable hold JSON null unless a throwable was stored.
 */
package com.belrivio.core.shared.webserver

import com.belrivio.core.shared.exception.info.stack
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class WebActionResponse {

    private val name: String
    private val success: Boolean
    private val throwable: Throwable?
    private val data: Map<String, JsonElement>?

    constructor(name: String, success: Boolean, throwable: Throwable? = null, data: Map<String, JsonElement>? = null) {
        this.name = name
        this.success = success
        this.throwable = throwable
        this.data = data
    }

    companion object {

        /**
         * Builds a failed response with no data, so its serialised data field is an empty object.
         */
        fun getErrorResponse(name: String, throwable: Throwable): WebActionResponse {
            return WebActionResponse(name, false, throwable)
        }

        /**
         * Builds a successful response with no throwable; a null map is allowed and serialises as
         * an empty object.
         */
        fun getDataResponse(name: String, data: Map<String, JsonElement>?): WebActionResponse {
            return WebActionResponse(name, true, null, data)
        }
    }

    fun toJson(): JsonObject {
        // The branch depends only on whether a throwable is stored, not on success. A response
        // built with success true and a throwable still gets the error fields.
        return throwable?.let { throwable ->
            buildJsonObject {
                put("name", JsonPrimitive(name))
                put("success", JsonPrimitive(success))
                // A null message becomes JSON null, because the String? overload of JsonPrimitive
                // returns JsonNull for null.
                put("message", JsonPrimitive(throwable.message))
                // The simple class name comes first, then each entry of stack on its own line, for
                // example "IllegalStateException\n" followed by the frames.
                put("throwable", JsonPrimitive(throwable::class.simpleName + "\n" + throwable.stack.joinToString("\n")))
                put("data", dataToJson(data))
            }
        } ?: buildJsonObject {
            put("name", JsonPrimitive(name))
            put("success", JsonPrimitive(success))
            put("data", dataToJson(data))
            put("message", JsonNull)
            put("throwable", JsonNull)
        }
    }

    /**
     * Copies into a new HashMap so that null input gives {} rather than a missing field. Keys come
     * out in hash order, not in insertion order.
     */
    private fun dataToJson(data: Map<String, JsonElement>?): JsonObject {
        val map = HashMap<String, JsonElement>()
        data?.forEach { (key, value) -> map[key] = value }
        return JsonObject(map)
    }

    override fun toString(): String {
        return "WebActionResponse(name='$name', success=$success, throwable=$throwable, data=$data)"
    }
}
