/*
 * Keeps devices keyed by address, plus an index from connection code to address so a device can
 * also be found by code. Every change goes through the address setter, which keeps both maps in
 * step; the code setter only checks the code and then delegates to it.
 */
package com.belrivio.core.shared.framework

import com.belrivio.core.shared.device.ConnectionCode
import com.belrivio.core.shared.device.DeviceAddress
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.exception.DuplicateCodeException
import com.soywiz.korio.lang.InvalidArgumentException

open class DeviceList {


    /**
     * Map of managed BELRIVIO devices by their address
     */
    private val _connectedDevices = mutableMapOf<DeviceAddress, BELRIVIODevice>()
    /**
     * Holds entries only for devices whose scan record has a non-null connection code.
     */
    private val codeToAddress = mutableMapOf<ConnectionCode, DeviceAddress>()

    /**
     * Includes devices that are still connecting; each read builds a new set.
     */
    val connectedDevices: Set<BELRIVIODevice>
        get() {
            return _connectedDevices.values.filter {
                it.isConnected || it.isConnecting
            }.toHashSet()
        }

    val managedDevices: Set<BELRIVIODevice>
        get() = _connectedDevices.values.toHashSet()

    /**
     * Counts every managed device, whether connected or not.
     */
    val size: Int
        get() = managedDevices.size

    operator fun get(address: DeviceAddress): BELRIVIODevice? {
        return _connectedDevices[address]
    }

    operator fun set(address: DeviceAddress, device: BELRIVIODevice?) {
        // Removal clears the old device's code entry first, while that device can still be read
        // from the map.
        if (device == null) {
            _connectedDevices[address]?.let { oldDev ->
                val code = oldDev.scanRecord.connectionCode
                codeToAddress.remove(code)
            }
                _connectedDevices.remove(address)
        } else {
            val connectionCode = device.scanRecord.connectionCode
            if (connectionCode != null) {
                // A code already indexed for any device, even one at this same address, is
                // rejected before either map changes.
                if (get(connectionCode) != null) {
                    throw DuplicateCodeException("The device with address $address has the same code as ${get(connectionCode)?.address}")
                }
                codeToAddress[connectionCode] = address
            }
            // On replacement the old code is dropped unless it equals the new one, which was just
            // indexed.
            _connectedDevices[address]?.scanRecord?.connectionCode?.let { oldCode ->
                if (oldCode != connectionCode) codeToAddress.remove(oldCode)
            }
            _connectedDevices.put(address, device)
        }
    }

    operator fun get(code: ConnectionCode): BELRIVIODevice? {
        return codeToAddress[code]?.let {
            _connectedDevices[it]
        }

    }

    operator fun set(code: ConnectionCode, device: BELRIVIODevice?) {
        device?.let {
            if (it.scanRecord.connectionCode != code)
                throw InvalidArgumentException("The device has a different code in the scan-record than the given connection-code")
        }
        if (device == null) {
            codeToAddress[code]?.let {
                // Removes through the address setter, so both maps are cleared; an unknown code
                // does nothing.
                this[it] = null
            }
        } else {
            this[device.address] = device
        }
    }
}
