// Plain stand-in for the HS50 device under Robolectric: the GATT shadow that hands the host's characteristic writes to HS50StandIn.
package com.belrivio.core.android.bluetooth

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothGatt

/**
 * Listed in src/test/resources/robolectric.properties. Behaves as ShadowBluetoothGatt; a gatt
 * connected to an HS50StandIn also passes every accepted write on to it.
 */
@Implements(BluetoothGatt::class)
class ShadowHS50Gatt : ShadowBluetoothGatt() {
    @Volatile
    var standIn: HS50StandIn? = null

    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        val bytes = characteristic.value?.copyOf()
        val written = super.writeCharacteristic(characteristic)
        if (written && bytes != null) standIn?.didWrite(characteristic.uuid, bytes)
        return written
    }
}
