/*
 * Source of an optional ConfigurationBundle, delivered as a Task so that reading it can be
 * deferred.
 */
package com.belrivio.core.shared.platform

import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.settings.ConfigurationBundle

interface CustomConfigurationInterface {
    fun readCustomConfiguration(): Task<ConfigurationBundle?>

    companion object {
        // This is the fallback Platform.set uses when no configuration is given. Its task block
        // returns null.
        val NULL = object : CustomConfigurationInterface {
            override fun readCustomConfiguration(): Task<ConfigurationBundle?> {
                return Task<ConfigurationBundle?> { null }
            }
        }
    }
}
