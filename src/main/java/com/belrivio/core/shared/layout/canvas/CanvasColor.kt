/*
 * Maps each color to the integer that Canvas writes into its payloads; byName matches names
 * ignoring case and returns null otherwise.
 */
package com.belrivio.core.shared.layout.canvas

enum class CanvasColor(val payloadInfo: Int) {
    NONE(0), BLACK(1), WHITE(2), AUTO_INVERTED(3);

    companion object {
        fun byName(color: String?): CanvasColor? {
            for (v in values()) {
                if (v.name.equals(color, ignoreCase = true)) {
                    return v
                }
            }
            return null
        }
    }
}
