package com.belrivio.core.shared.layout.font

/**
 * Horizontal alignment of a text or other component
 */
enum class Alignment {
    /**
     * Align to start/left
     */
    START,

    /**
     * Align to center
     */
    CENTER,

    /**
     * Align to end/right
     */
    END,

    /**
     * Align both start and end like in books or newspapers
     */
    BLOCK,
    ;

    companion object {
        /**
         * Parse an [Alignment] from a [String]
         * This is possible with the full enum name ("START") or some common short forms ("C").
         */
        fun parse(alignment: String): Alignment = try {
            valueOf(alignment.uppercase())
        } catch (e: Throwable) {
            // Unknown names never throw: "c" gives CENTER, "r", "right", "b" and "bottom" give
            // END, and anything else, including "l", falls back to START.
            when (alignment.lowercase()) {
                "c" -> CENTER
                "r", "right", "b", "bottom" -> END
                else -> START
            }
        }
    }
}
