package com.belrivio.core.shared.settings

import com.belrivio.core.android.platform.AndroidPlatform
import com.belrivio.core.shared.exception.DecoderBoardSSICommandInvalidPayloadException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Decoder settings JSON (nested as in res/raw/hs50_settings, or flat) to SSI PARAM_SEND frames. */
@RunWith(RobolectricTestRunner::class)
class HS50SettingsTest {
    @Before
    fun platform() = AndroidPlatform.init(RuntimeEnvironment.getApplication())

    private fun frames(json: String) = HS50Settings(json).decoderBoardSSICommands.map { it.toHex() }

    @Test
    fun bothJsonFormsBecomeChecksummedSsiFrames() {
        val nested = HS50Settings("""{"decoderboardSettings": {"00": "01", "08": "00", "F19D": "0A", "ZZ": "01"},
            "appSettings": {"settings": {"configurableFromApp": {"defaultValue": false}}}}""")
        assertEquals(listOf("07C60400FF0001FE2F", "07C60400FF0800FE28", "08C60400FFF19D0AFC97"),
            nested.decoderBoardSSICommands.map { it.toHex() })
        assertFalse(nested.isConfigurableFromApp)

        val flat = HS50Settings("""{"00": "01"}""")
        assertEquals(listOf("07C60400FF0001FE2F"), flat.decoderBoardSSICommands.map { it.toHex() })
        assertTrue(flat.isConfigurableFromApp)

        // I 2 of 5 security level is SSI parameter 1121 = F8 04 61, like F80490 (1168) and F80508 (1288)
        assertEquals(listOf("09C60400FFF8046102FCCF"), frames("""{"F80461": "02"}"""))
    }

    @Test
    fun valuesAreCheckedAgainstTheParameterRange() {
        assertThrows(DecoderBoardSSICommandInvalidPayloadException::class.java) { frames("""{"F19D": "0B"}""") }
        assertThrows(DecoderBoardSSICommandInvalidPayloadException::class.java) { frames("""{"4E": "00"}""") }
        // supplemental redundancy takes 0..255, so a value above 0x7F is read unsigned
        assertEquals(listOf("07C60400FF50C8FD18"), frames("""{"50": "C8"}"""))
    }
}
