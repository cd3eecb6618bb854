/*
 * Turns a compatibility issue into display text via its toString(), as a reusable
 * CharSequence-returning function.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.strategy

import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.CompatibilityIssue

internal object CompatibilityIssueText : (CompatibilityIssue) -> CharSequence {
    override fun invoke(it: CompatibilityIssue): CharSequence {
        return it.toString()
    }
}
