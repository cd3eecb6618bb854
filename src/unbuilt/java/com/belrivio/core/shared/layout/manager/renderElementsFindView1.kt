/*
 * Builds a predicate matching candidates equal to the given view, compared with == and so with
 * equals.
 */
package com.belrivio.core.shared.layout.manager

import com.belrivio.core.shared.layout.View
import com.belrivio.core.shared.layout.inflater.InflatableView

private fun renderElementsFindView1(view:View): (InflatableView) -> Boolean {
    return { candidate -> candidate == view }
}
