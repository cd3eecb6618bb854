/*
 * Holds a length as an amount and a unit, parses it from text, and converts between units by going
 * through pixels. Equality, hashing, comparison and arithmetic all work on the pixel amount from
 * toPx. Relative units resolve against a base only when one is passed. AUTO carries NaN and is
 * handled before any math.
 */
package com.belrivio.core.shared.layout.canvas

import com.soywiz.korio.annotations.Keep
import com.soywiz.korio.lang.InvalidArgumentException

@Keep
class Size(public val amount: Double, public val unit: DimensionUnit): Comparable<Size> {
    companion object {
        val AUTO = Size(Double.NaN, DimensionUnit.AUTO)
        val NULL = 0.px


        public fun from(string: String, defaultUnit: DimensionUnit = DimensionUnit.PX): Size {
            return fromOrNull(string, defaultUnit) ?: throw InvalidArgumentException("Could not parse Size $string")
        }

        // Parses the first number (digits with an optional fraction) and uses the text after it as the unit name, falling back to defaultUnit
        public fun fromOrNull(string: String, defaultUnit: DimensionUnit = DimensionUnit.PX): Size? {
            val str = string.trim().toLowerCase()
            if (str == "auto") return AUTO
            val regex = "\\d+(\\.\\d+)?".toRegex()
            var unit = defaultUnit
            var match = regex.find(str, 0) ?: return null
            // The matched number is read as a Double, keeping any fraction.
            var amount = match.value.toDouble()
            // Whatever follows the number picks the unit. For example, "12.5 pt" gives rest "pt"
            // and unit PT, while a name matching no enum constant, such as "em", keeps
            // defaultUnit.
            var rest = str.substring(match.range.last + 1).trim()
            when (rest.toUpperCase()) {
                "PT" -> unit = DimensionUnit.PT
                "PX" -> unit = DimensionUnit.PX
                "DOTS" -> unit = DimensionUnit.DOTS
                "%" -> unit = DimensionUnit.PERCENT
                else -> {
                    val namedUnit: DimensionUnit? = DimensionUnit.values().find {
                        it.name == rest.toUpperCase()
                    }
                    unit = namedUnit ?: unit
                }
            }
            return Size(amount, unit)
        }
    }
    /**
     * This is null only for AUTO, and plus and minus dereference it with !!.
     */
    val pxAmount: Double? get() = if (unit != DimensionUnit.AUTO) toPx().amount else null

    val isRelative: Boolean
        get() = unit.relativeFactor != null

    constructor(amount: Int, unit: DimensionUnit):this(amount.toDouble(), unit)

    public fun toPx(baseUnit: Size? = null): Size {
        // AUTO takes the base size's pixel value, or 0px when there is no base.
        if (unit == DimensionUnit.AUTO) return if(baseUnit != null) baseUnit.toPx() else 0.px
        // A relative size scales the base, so 50.percent.toPx(200.px) is 0.01 * 50 * 200 = 100px.
        // Without a base, factorToPx is used instead, so 12.pt becomes 16px.
        return if(baseUnit != null && isRelative) (relativeFactor() * amount * baseUnit.toPx().amount).px else (amount * unit.factorToPx).px
    }

    public fun toPt(baseUnit: Size? = null): Size {
        return (toPx(baseUnit).amount / DimensionUnit.PT.factorToPx).pt
    }

    public fun toDots(baseUnit: Size? = null): Size {
        return (toPx(baseUnit).amount / DimensionUnit.DOTS.factorToPx).dots
    }

    enum class DimensionUnit(val factorToPx: Double, val isScreenDependent:Boolean = false, val relativeFactor:Double? = null) {
        PT(4 / 3.0),
        PX(1.0),
        DOTS(1.0, true),
        PERCENT(0.45333333333333337,false,0.01),
        AUTO(Double.NaN)
    }
    fun relativeFactor(): Double = unit.relativeFactor ?: 1.0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Size) return false

        // Equality is by pixel value, so 3.pt equals 4.px.
        return this.toPx().amount == other.toPx().amount
    }

    /**
     * This hashes the same pixel value that equals compares, so equal sizes get equal hashes.
     */
    override fun hashCode(): Int = toPx().amount.hashCode()

    public operator fun plus(size: Size): Size {
        if (unit == DimensionUnit.AUTO) return this
        return (pxAmount!! + size.pxAmount!!).px
    }

    public operator fun minus(size: Size): Size {
        // If either side is AUTO, the receiver comes back unchanged; otherwise the result is
        // always in px.
        if (unit == DimensionUnit.AUTO || size.unit == DimensionUnit.AUTO) return this
        return (pxAmount!! - size.pxAmount!!).px
    }

    override fun compareTo(other: Size): Int {
        return this.toPx().amount.compareTo(other.toPx().amount)
    }

    override fun toString(): String {
        if(unit == DimensionUnit.AUTO) return "AUTO"
        // Prints the stored amount and enum name, such as 12.0PT, without converting.
        return "$amount$unit"
    }
}
