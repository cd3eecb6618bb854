package com.belrivio.core.shared.util

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class VersionTest {
    @Test
    fun parsesPartsAndRejectsMalformedText() {
        val v = Version("v1.4.2-17")
        assertEquals("1.4.2-17", v.toString())
        assertEquals("1.4.2", v.versionPart)
        assertEquals(17, v.buildNumber)
        assertEquals(0, Version("2.0").buildNumber)
        assertEquals("1.0-3", Version("1.0-rc-3", true).versionIntPart)
        assertEquals("1.0", Version("1.0-beta", true).versionIntPart)
        listOf("1.a", "1..2", "", "-1.0").forEach { bad ->
            assertThrows(bad, Exception::class.java) { Version(bad) }
        }
        assertEquals(Version("3.1"), Json.decodeFromString(Version.serializer(), "\"3.1\""))
        assertEquals("\"3.1-2\"", Json.encodeToString(Version.serializer(), Version("3.1-2")))
    }

    @Test
    fun comparesPartByPartWithMissingPartsAsZero() {
        assertTrue(Version("1.10") > Version("1.9"))
        assertTrue(Version("0.6") < Version("0.11"))
        assertEquals(Version("1.2"), Version("1.2.0"))
        assertEquals(0, Version("V1.2").compareTo(Version("1.2")))
        assertEquals(listOf("0.9", "1.0", "1.0.1", "1.2-5", "2"),
            listOf("2", "1.2-5", "1.0.1", "0.9", "1.0").map { Version(it) }.sorted().map { it.toString() })
    }
}
