/*
 * Extension properties turn Int and Double values into a Size in each unit. A String is parsed
 * through Size.from with px as the default unit, which throws when no number is found.
 */
@file:JvmName("SizeKt")

package com.belrivio.core.shared.layout.canvas

val Int.pt:Size get() = Size(this, Size.DimensionUnit.PT)
val Int.px:Size get() = Size(this, Size.DimensionUnit.PX)
val Int.dots:Size get() = Size(this, Size.DimensionUnit.DOTS)
val Int.percent:Size get() = Size(this, Size.DimensionUnit.PERCENT)

val Double.pt:Size get() = Size(this, Size.DimensionUnit.PT)
val Double.px:Size get() = Size(this, Size.DimensionUnit.PX)
val Double.dots:Size get() = Size(this, Size.DimensionUnit.DOTS)
val Double.percent:Size get() = Size(this, Size.DimensionUnit.PERCENT)

val String.size:Size get() = Size.from(this)
