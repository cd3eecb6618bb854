/*
 * A serializable binary tree of rule nodes with optional args, a method and left and right
 * children, built through receiver lambdas.
 */
package com.belrivio.ruleExecutor

import kotlinx.serialization.Serializable

@Serializable
data class Chain(
    var args: List<@Serializable(with = ArgumentSerializer::class) Any>? = null,
    var method: Method? = null,
    var left: Chain? = null,
    var right: Chain? = null
) {
    fun left(init: Chain.() -> Unit): Chain {
        // The child begins with this node's args and method, and init can override them. The
        // child's own left and right branches start as null.
        val chain = Chain(args, method)
        chain.init()
        left = chain
        return chain
    }

    fun right(init: Chain.() -> Unit): Chain {
        val chain = Chain(args, method)
        chain.init()
        right = chain
        return chain
    }
}
