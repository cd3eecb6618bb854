/*
 * Minimal XML element view: attribute checks, attribute reads and lookup by tag name.
 */
package com.belrivio.core.shared.layout.xml

interface Element {
    fun hasAttribute(attribute: String): Boolean
    fun getAttribute(attribute: String): String
    fun getElementsByTagName(tagName: String): Collection<Element>
}
