package com.belrivio.core.android.device

import com.belrivio.core.android.platform.AndroidPlatform
import com.belrivio.core.android.util.StreamUtils
import com.belrivio.core.shared.layout.BelrivioLayout
import com.belrivio.core.shared.platform.Platform
import java.io.IOException

object NimAndroidLayoutInflater {
    /**
     * Reads the raw resource as text, closes the stream, then parses it. Null resources or a null
     * stream raise IOException.
     */
    @JvmStatic
    fun parse(resourceId: Int): BelrivioLayout =
    AndroidPlatform.platform.context.resources?.let { resources ->
        resources.openRawResource(resourceId)?.use { inputStream ->
            Platform.layoutInflater.parse(StreamUtils.convertStreamToString(inputStream))
        }
    } ?: throw IOException("Could not read layout resource $resourceId")
}
