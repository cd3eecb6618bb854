/*
 * Lets callers parse a layout by resource id on any layout inflater, handing the work to the
 * Android inflater.
 */
package com.belrivio.core.android.device

import com.belrivio.core.shared.layout.BelrivioLayout
import com.belrivio.core.shared.platform.LayoutInflaterInterface

fun LayoutInflaterInterface.parse(resourceId: Int): BelrivioLayout =
    NimAndroidLayoutInflater.parse(resourceId)
