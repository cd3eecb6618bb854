package com.belrivio.core.shared.layout

/** DSL stuff **/
annotation class ViewMarker
