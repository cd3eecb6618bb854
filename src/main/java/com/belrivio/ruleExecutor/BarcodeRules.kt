/*
 * Wraps an optional root Chain and round-trips it through JSON. chain() builds that root by
 * running the init block on a new Chain, replacing any earlier root.
 */
package com.belrivio.ruleExecutor

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
class BarcodeRules {
    var chain: Chain? = null

    fun chain(init: Chain.() -> Unit): Chain {
        val chain = Chain()
        chain.init()
        this.chain = chain
        return chain
    }

    override fun toString(): String = json.encodeToString(serializer(), this)

    companion object {
        // Decoding skips unknown keys and accepts lenient JSON syntax.
        private val json: Json = Json { 
            ignoreUnknownKeys = true 
            isLenient = true
        }

        fun fromString(barcodeRulesFileContent: String): BarcodeRules = json.decodeFromString(serializer(), barcodeRulesFileContent)
    }
}
