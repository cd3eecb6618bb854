/*
 * Holds a font's per-character widths, parsed from lines like {width, n}, // c, plus a fallback
 * width for unknown characters.
 */
package com.belrivio.core.shared.layout.font

import com.belrivio.core.shared.util.toChars

data class FontCharacterInfo(val widthMap: Map<Char, Double>, val unknownCharacterWidth: Double)
{
	constructor(info: String, additionalMap: Map<Char, Double> = mapOf(), unknownCharacterWidth: Double): this(mapOf(*info.split('\n').map {
		LINE_PATTERN.matchEntire(it)
	}.filterIsInstance<MatchResult>().map {
		Pair(it.groupValues[3].toChars()[0], it.groupValues[1].toDouble())
	}.toTypedArray()) + additionalMap + mapOf('\u0006' to unknownCharacterWidth), unknownCharacterWidth)

	companion object
	{
		val LINE_PATTERN: Regex = Regex("""\s*\{([0-9]+),\s([0-9\+]+)\s*\}\s*,\s*//\s*(.)\s*""")
	}
}
