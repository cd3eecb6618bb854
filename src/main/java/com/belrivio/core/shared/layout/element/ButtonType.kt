/*
 * Lists button styles as mixes of a 3D outline, a corner radius, a fill color and a text color.
 * The defaults are flat, square, white fill and black text, and each constant overrides only what
 * differs. The INVERTED variants use a black fill and white text. Rounded variants use a 7.0
 * radius.
 */
package com.belrivio.core.shared.layout.element

import com.belrivio.core.shared.layout.canvas.CanvasColor

enum class ButtonType {
    PLAIN,
    PLAIN_ROUNDED {
        override val borderRadius = 7.0
    },
    BUTTON3D {
        override val use3D = true
    },
    BUTTON3D_ROUNDED {
        override val use3D = true
        override val borderRadius = 7.0
    },
    INVERTED {
        override val fillColor = CanvasColor.BLACK
        override val textColor = CanvasColor.WHITE
    },
    INVERTED_ROUNDED {
        override val fillColor = CanvasColor.BLACK
        override val textColor = CanvasColor.WHITE
        override val borderRadius = 7.0
    },
    INVERTED3D {
        override val fillColor = CanvasColor.BLACK
        override val textColor = CanvasColor.WHITE
        override val use3D = true
    },
    INVERTED3D_ROUNDED {
        override val fillColor = CanvasColor.BLACK
        override val textColor = CanvasColor.WHITE
        override val use3D = true
        override val borderRadius = 7.0
    };

    /**
     * When set, Button draws an offset outline under the face.
     */
    open val use3D = false

    open val borderRadius = 0.0

    open val fillColor = CanvasColor.WHITE

    open val textColor = CanvasColor.BLACK
}
