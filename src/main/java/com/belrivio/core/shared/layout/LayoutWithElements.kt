/*
 * Marker interface adding nothing beyond InflatableView.
 */
package com.belrivio.core.shared.layout

import com.belrivio.core.shared.layout.inflater.InflatableView

interface LayoutWithElements : InflatableView
