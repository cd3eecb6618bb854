package com.belrivio.core.shared.layout.font

import com.belrivio.core.shared.layout.canvas.Size

/**
 * Computed block line for single word lines
 *
 * @param charSpacing the space between characters
 */
class BlockLineCharSpacing(val charSpacing: Size) : BlockLine()
