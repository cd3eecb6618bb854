package com.belrivio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModuleStartTest {
    @Test
    fun initServiceConnectionBindsTheServiceAndResolvesTrue() {
        val module = ModuleHost.createModule()
        assertEquals("BELRIVIOConnectionManagerModule", module.getName())
        assertEquals("resolved: true", ModuleHost.call(module::initServiceConnection).toString())
        assertNotNull(module.serviceConnection?.connectionManager)
    }
}
