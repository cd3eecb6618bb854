package com.belrivio.core.android.util

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.common.BitMatrix

object MatrixToImageWriter {
    /**
     * One pixel per module: set bits black, the rest white.
     */
    @JvmStatic
    fun toBitmap(matrix: BitMatrix): Bitmap {
        val width = matrix.width
        val height = matrix.height
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                pixels[y * width + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
