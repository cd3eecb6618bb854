/*
 * Turns layout XML into a tree of InflatableView objects. The file and string overloads only
 * convert their input to Xml, wrapping any parser error in LayoutMalformedException. Both then
 * call parse(Xml), which recurses depth-first and passes each element to the element factory.
 */
package com.belrivio.core.shared.layout.inflater

import com.belrivio.core.shared.exception.InvalidLayoutException
import com.belrivio.core.shared.exception.LayoutMalformedException
import com.soywiz.korio.file.VfsFile
import com.soywiz.korio.serialization.xml.Xml
import com.soywiz.korio.serialization.xml.isNode
import com.soywiz.korio.serialization.xml.isText
import com.soywiz.korio.serialization.xml.readXml
import com.soywiz.korio.serialization.xml.toXml

class LayoutInflater(private val elementFactory: ElementFactory) {
	suspend fun parse(xmlFile: VfsFile): InflatableView {
		val xml = try {
			xmlFile.readXml()
		} catch (e: Throwable) {
			throw LayoutMalformedException("Could not parse XML file due to [${e::class.simpleName!!}]: ${e.message}", e)
		}

		return this.parse(xml)
	}

	fun parse(xmlString: String): InflatableView {
		val xml = try {
			xmlString.toXml()
		} catch (e: Throwable) {
			throw LayoutMalformedException("Could not parse XML due to [${e::class.simpleName!!}]: ${e.message}", e)
		}

		return this.parse(xml)
	}

	fun parse(xml: Xml): InflatableView {
		// Only the top-level call can fail here, because the recursive calls are made on node
		// children alone.
		if (!xml.isNode) {
			throw InvalidLayoutException("XML-Layout has to start with a node.")
		}

		// Children are inflated before their parent, so the factory receives finished child views
		// along with the tag name and attributes.
		return this.elementFactory.factory(
			xml.name,
			xml.allNodeChildren.mapNotNull {
				parse(it)
			},
			xml.attributes,
			xml.allChildren.joinToString("") {
				if (it.isText)
					it.content
				else ""
			}
		)
	}
}
