/*
 * Keeps a list of available fonts, seeded with three font instances, and finds a font by exact
 * name match.
 */
package com.belrivio.core.shared.layout.font

import com.belrivio.core.shared.data.AtomicLinkedList

object FontFamilies
{
	val families: AtomicLinkedList<Font> = AtomicLinkedList<Font>().apply {
		add(LiberationMono())
		add(Bahnschrift_SemiBold())
		add(Bahnschrift_SemiLight())
	}

	fun byName(name: String?) = families.find { it.name == name }
}
