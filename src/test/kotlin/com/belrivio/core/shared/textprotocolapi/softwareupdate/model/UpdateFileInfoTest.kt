package com.belrivio.core.shared.textprotocolapi.softwareupdate.model

import com.belrivio.core.shared.exception.InvalidStateException
import com.belrivio.core.shared.textprotocol.response.DeviceVersions
import com.belrivio.core.shared.util.Version
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateFileInfoTest {
    private val device = DeviceVersions(Version("1.1-5"), Version("1.1"), Version("2.0"), Version("0.11"),
        Version("1.0"), Version("1.2"), Version("PAAF12", true), Version("11", true))

    private fun pkg(type: String, version: String, requirements: String = "") =
        """{"name": "p", "type": "$type", "file": "p.hex", "size": 10, "version": "$version"$requirements, "extra": 1}"""

    @Test
    fun requirementsOfPackagesOrReleaseGiveCompatibilityIssues() {
        val info = UpdateFileInfo.parseJSON("""{"packages": [${pkg("FirmwareMCU", "1.5-3",
            """, "requirements": {"hardwareVersion": {">=": "1.1"}, "firmwareVersion": {">=": "1.2", "<": "1.0"}},
               "softRequirements": {"bleVersion": {"<": "1.2"}}""")}],
            "release": {"name": "r", "version": "9", "requirements": {"loaderVersion": {"=": "3.0"}}}}""")
        assertEquals(setOf(
            CompatibilityIssue(ModuleType.PACKAGE, "Firmware", EqualityDef.GREATER_THAN_OR_EQUAL, Version("1.2"), SoftwareUpdateType.FirmwareMCU),
            CompatibilityIssue(ModuleType.PACKAGE, "BLE Version", EqualityDef.LESS_THAN, Version("1.2"), SoftwareUpdateType.ScriptBLE, true)
        ), info.compatibilityIssues(device))
        assertFalse(info.isCompatibleWith(device))

        val release = UpdateFileInfo.parseJSON("""{"release": {"name": "r", "version": "9",
            "requirements": {"protocolVersion": {">": "0.11"}, "hardwareVersion": {"<=": "1.1"}}}}""")
        assertEquals(setOf(CompatibilityIssue(ModuleType.PACKAGE, "Protocol (Firmware) Version", EqualityDef.GREATER_THAN,
            Version("0.11"), SoftwareUpdateType.FirmwareMCU)), release.compatibilityIssues(device))
        assertTrue(UpdateFileInfo.parseJSON("""{"packages": [], "release": {"name": "r", "version": "9",
            "requirements": {"loaderVersion": {"=": "3.0"}}}}""").isCompatibleWith(device))
    }

    @Test
    fun packageVersionIsComparedWithTheMatchingInstalledVersion() {
        fun compare(type: String, version: String) = UpdateFileInfo.parseJSON("""{"packages": [${pkg(type, version)}]}""")
            .packages!!.single().compareTo(device)
        assertTrue(compare("FirmwareMCU", "1.1-6") > 0)
        assertTrue(compare("Bootloader", "1.9") < 0)
        assertTrue(compare("ScriptBLE", "1.1") < 0)
        assertEquals(0, compare("FirmwareDecoder", "PAAF12"))
        assertEquals(1, compare("FirmwareTouch", "10"))
        assertEquals(-1, compare("FirmwareTouch", "12"))
        assertEquals(0, compare("Other", "1"))
        assertThrows(InvalidStateException::class.java) { compare("Release", "1") }
    }
}
