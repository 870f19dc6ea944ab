package de.lorvenix.gba.navigation

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent

import java.nio.ByteBuffer
import java.util.UUID

/** True when Bluetooth is on; otherwise asks the user to turn it on. */
fun verifyBluetooth(activity: Activity): Boolean {
    // A device without Bluetooth has a null adapter and also ends up at the enable request.
    val adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    if (adapter != null && adapter.isEnabled) {
        return true
    }
    activity.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
    return false
}

/**
 * Scans for iBeacons. One that the spec lists is posted on the event bus as its Beacon.
 */
fun startBeaconMonitoring(activity: MainActivity4) {
    val appContext = activity.appContext
    val adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    adapter.bluetoothLeScanner.startScan(object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Apple's manufacturer data: type 0x02, length 0x15, UUID, major, minor, tx power.
            val data = result.scanRecord?.getManufacturerSpecificData(0x004C) ?: return
            // Needs 22 bytes: a 2-byte header, a 16-byte UUID, a 2-byte major and a 2-byte minor.
            // The tx power byte after them is never read.
            if (data.size < 22 || data[0] != 0x02.toByte() || data[1] != 0x15.toByte()) {
                return
            }
            val buffer = ByteBuffer.wrap(data)
            // Two big-endian longs form the UUID. toString() gives lowercase, so the match below
            // ignores case.
            val uuid = UUID(buffer.getLong(2), buffer.getLong(10)).toString()
            // Masked to 0..65535, so that 0x8001 reads as 32769 and not as a negative number.
            val major = buffer.getShort(18).toInt() and 0xFFFF
            val minor = buffer.getShort(20).toInt() and 0xFFFF
            val beacon = appContext.beacons.find { uuid.equals(it.uuid, true) && it.major == major && it.minor == minor }
            if (beacon != null) {
                appContext.eventBus.post(beacon)
            }
        }
    })
}
