/*
 * Writes a percentage into the strategy's shared progress info, then passes that same object to
 * the progress callback when one is set.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.strategy

import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress

internal class ReadProgressReporter(private val strategy: BELRIVIOUpdateFileSenderStrategy) : (Int) -> Unit {
    override fun invoke(it: Int) {
        strategy.progressInfo.progressPercent = it
        strategy.progress?.invoke(strategy.progressInfo)
    }
}
