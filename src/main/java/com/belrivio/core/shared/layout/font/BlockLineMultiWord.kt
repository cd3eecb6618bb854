package com.belrivio.core.shared.layout.font

/**
 * Computed block line for multi-word lines
 *
 * @param words a map of offset -> word for each word in the line
 */
class BlockLineMultiWord(val words: Map<Double, String>) : BlockLine()
