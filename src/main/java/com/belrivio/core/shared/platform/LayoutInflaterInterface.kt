/*
 * Contract for turning a layout, given as raw XML text or as an already parsed Xml tree, into a
 * BelrivioLayout. Both overloads declare InvalidLayoutException for layouts they reject.
 */
package com.belrivio.core.shared.platform

import com.belrivio.core.shared.exception.InvalidLayoutException
import com.belrivio.core.shared.layout.BelrivioLayout
import com.belrivio.core.shared.util.Throws
import com.soywiz.korio.serialization.xml.Xml

interface LayoutInflaterInterface {
    @Throws(InvalidLayoutException::class)
    fun parse(xmlString: String): BelrivioLayout

    @Throws(InvalidLayoutException::class)
    fun parse(xml: Xml): BelrivioLayout
}
