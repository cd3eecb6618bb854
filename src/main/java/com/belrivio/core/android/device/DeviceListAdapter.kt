/*
 * Backs a RecyclerView list of scan results. Add and remove keep an ordered list and an
 * address-keyed map in step, so each address appears only once. Every change refreshes the whole
 * list, and each row shows the address, the name and the RSSI.
 */
package com.belrivio.core.android.device

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belrivio.android.R
import com.belrivio.core.android.bluetooth.BLEScanResult
import com.belrivio.core.shared.device.DeviceAddress
import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener
import java.util.LinkedList

class DeviceListAdapter(private val context: Context) : RecyclerView.Adapter<DeviceListAdapter.ViewHolder>() {
    /**
     * This list fixes the display order, and an index in it is the adapter position.
     */
    private val mLeDevices: LinkedList<BELRIVIODeviceScannerListener.SearchScanResult> = LinkedList()
    /**
     * This map is an index used to drop duplicates, and it must hold the same addresses as
     * mLeDevices.
     */
    private val mLeDevicesExisting: HashMap<DeviceAddress, BELRIVIODeviceScannerListener.SearchScanResult> = HashMap()

    fun addDevice(device: BELRIVIODeviceScannerListener.SearchScanResult) {
        // The list keeps the first object seen for an address, so a repeat result changes only the
        // scanResult of a stored BLE result and is otherwise dropped.
        if (mLeDevicesExisting.containsKey(device.address)) {
            // Known BLE device: refresh its stored scan result
            (device as? BLEScanResult)?.let { bleScanResult ->
                (mLeDevicesExisting[device.address] as? BLEScanResult)?.apply {
                    scanResult = bleScanResult.scanResult
                }
            }

        } else {
            mLeDevicesExisting[device.address] = device
            mLeDevices.add(device)
        }
        // This runs on both branches, so a repeat sighting still rebinds every row.
        notifyDataSetChanged()
    }

    fun removeDevice(scanRecord: BELRIVIODeviceScannerListener.SearchScanResult) {
        if (mLeDevicesExisting.containsKey(scanRecord.address)) {
            mLeDevicesExisting.remove(scanRecord.address)
            // Entries are matched by address, not identity, so every entry with that address is
            // removed.
            mLeDevices.removeAll {
                it.address == scanRecord.address
            }
            notifyDataSetChanged()
        }

    }


    fun getDevice(position: Int): BELRIVIODeviceScannerListener.SearchScanResult? {
        // A position out of range returns null instead of throwing.
        return mLeDevices.getOrNull(position)
    }

    fun clear() {
        mLeDevices.clear()
        mLeDevicesExisting.clear()
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val linearLayout = LayoutInflater.from(parent.context)
                .inflate(R.layout.belrivio_listitem_device, parent, false) as LinearLayout
        return ViewHolder(linearLayout)
    }

    override fun getItemCount(): Int {
        return mLeDevices.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        getDevice(position)?.let { device ->
            holder.deviceAddress.text = device.address.toString()

            val deviceName = device.deviceName
            // An empty name falls back to the unknown_device string.
            holder.deviceName.text = if (deviceName.isNotEmpty()) deviceName else context.getString(R.string.unknown_device)
            holder.rssiInfo.text = device.rssi.toString()
        }
    }

    /**
     * The id is the position, so ids shift when an earlier entry is removed.
     */
    override fun getItemId(i: Int): Long {
        return i.toLong()
    }


    /**
     * Looks up the three text views once per holder, so binding does not search the view tree
     * again.
     */
    class ViewHolder(val linearLayout: LinearLayout) : RecyclerView.ViewHolder(linearLayout) {
        val deviceName: TextView = linearLayout.findViewById(R.id.device_name)
        val deviceAddress: TextView = linearLayout.findViewById(R.id.device_address)
        val rssiInfo: TextView = linearLayout.findViewById(R.id.device_rssi)

    }
}
