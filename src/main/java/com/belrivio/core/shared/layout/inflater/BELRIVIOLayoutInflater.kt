/*
 * Makes sure a parsed layout has a BelrivioLayout root. Both overloads hand their input to the
 * generic LayoutInflater, then cast the returned InflatableView and throw InvalidLayoutException
 * when the cast fails.
 */
package com.belrivio.core.shared.layout.inflater

import com.belrivio.core.shared.exception.InvalidLayoutException
import com.belrivio.core.shared.layout.BelrivioLayout
import com.belrivio.core.shared.platform.LayoutInflaterInterface
import com.soywiz.korio.serialization.xml.Xml

class BELRIVIOLayoutInflater : LayoutInflaterInterface {
	private val internalInflater = LayoutInflater(ElementFactory)

	/**
	 * The text is first parsed by the inner inflater, so malformed XML fails with
	 * LayoutMalformedException before the root is ever checked.
	 */
	override fun parse(xmlString: String): BelrivioLayout {
		val result = this.internalInflater.parse(xmlString)
		// The whole tree is inflated before the root type is checked. A non-BelrivioLayout root
		// gives InvalidLayoutException, not ClassCastException.
		return (result as? BelrivioLayout) ?: throw InvalidLayoutException("Layout has to start with BelrivioLayout as root element.")
	}

	override fun parse(xml: Xml): BelrivioLayout {
		val result = this.internalInflater.parse(xml)
		return (result as? BelrivioLayout) ?: throw InvalidLayoutException("Layout has to have BelrivioLayout as root element.")
	}
}
