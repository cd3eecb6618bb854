package com.belrivio.core.shared.layout.inflater

import com.belrivio.core.android.platform.AndroidPlatform
import com.belrivio.core.shared.exception.InvalidLayoutException
import com.belrivio.core.shared.exception.LayoutMalformedException
import com.belrivio.core.shared.layout.StaticElements
import com.belrivio.core.shared.layout.element.Cell
import com.belrivio.core.shared.layout.element.Icon
import com.belrivio.core.shared.layout.element.StatusBar
import com.belrivio.core.shared.textprotocol.response.ScreenInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BELRIVIOLayoutInflaterTest {
    @Before
    fun platform() = AndroidPlatform.init(RuntimeEnvironment.getApplication())

    private val inflater = BELRIVIOLayoutInflater()

    private fun layout(elements: String, device: String = """width="1.54" height="1.54" pxx="200" pxy="200"""") =
        """<BelrivioLayout name="Scan Now" version="1.0"><device $device><Screen default="true"><StaticElements>$elements</StaticElements></Screen></device></BelrivioLayout>"""

    @Test
    fun layoutXmlIsInflatedIntoItsViews() {
        val error = inflater.parse(File("src/main/res/raw/nimmstaservicelayout_error").readText())
        assertEquals("Scan Error", error.name)
        assertEquals("1.0", error.version)
        val screen = error.deviceLayouts.single().getDefaultScreen()!!
        val elements = screen.subviews.single() as StaticElements
        assertEquals(listOf(StatusBar::class, Icon::class, Cell::class, Cell::class), elements.subviews.map { it::class })
        assertEquals(40.0, (error.findViewByName("error_line2") as Cell).height)
        assertEquals("ERROR_CROSS", elements.subviews[1].value)

        val scanNow = inflater.parse(layout("""<StatusBar/><cell name="text" fontSize="17" horizontalAlignment="CENTER">Scan</cell>"""))
        assertEquals("Scan", scanNow.findViewByNameInstance<Cell>("text")!!.value)
        val hs50 = ScreenInfo(1.54, 1.54, 200.0, 200.0, 200, 200)
        assertEquals(1.0, scanNow.deviceLayouts.single().deviceSupported(hs50), 0.0)
        assertEquals(0.0, inflater.parse(layout("", """width="1.4" height="1.54"""")).deviceLayouts.single().deviceSupported(hs50), 0.0)
        assertTrue(inflater.parse(layout("", """width="1.4" allowCompatibility="true"""")).deviceLayouts.single().deviceSupported(hs50) in 0.9..0.98)
    }

    @Test
    fun layoutsBreakingTheFormatAreRejected() {
        assertThrows(InvalidLayoutException::class.java) { inflater.parse("<Screen><StaticElements/></Screen>") }
        assertThrows(InvalidLayoutException::class.java) { inflater.parse(layout("<Unknown/>")) }
        assertThrows(InvalidLayoutException::class.java) {
            inflater.parse("""<BelrivioLayout><device><Cell name="x">a</Cell></device></BelrivioLayout>""")
        }
        assertThrows(IllegalArgumentException::class.java) {
            inflater.parse("""<BelrivioLayout><device><Screen><StaticElements/><StaticElements/></Screen></device></BelrivioLayout>""")
        }
        assertThrows(LayoutMalformedException::class.java) { inflater.parse("<BelrivioLayout><device>") }
    }
}
