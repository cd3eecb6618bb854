package com.belrivio.core.shared.layout.font

/**
 * Computed block line for line that contains a Block Paragraph
 *
 * Either [BlockLineCharSpacing] or [BlockLineMultiWord]
 */
sealed class BlockLine
