/*
 * Kinds of module that a compatibility issue can name.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.model

enum class ModuleType {
    PACKAGE, HARDWARE, APP
}
