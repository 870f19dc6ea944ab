/*
 * Robolectric tests of beacon scanning. Each launch enables the shadow Bluetooth adapter,
 * optionally grants coarse location, and lists the single beacon b1 before MainActivity4 is built.
 * Advertisements are fed straight into the one registered scan callback. The tests check that only
 * a matching minor is posted, that scanning waits for the grant, and that a "beaconId" extra opens
 * the beacon's component.
 */
package de.lorvenix

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult

import de.lorvenix.portal.dto.Beacon

import java.nio.ByteBuffer
import java.util.UUID

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BeaconTest {
    /**
     * This is a new value for each test instance, and both the beacon and the advertisements use
     * this same value.
     */
    val uuid = UUID.randomUUID()
    val adapter = BluetoothAdapter.getDefaultAdapter()
    val beacon = Beacon().also { it.id = "b1"; it.uuid = uuid.toString(); it.major = 1; it.minor = 7 }

    fun launchWithBeacon(permitted: Boolean) = launch {
        shadowOf(adapter).setEnabled(true)
        if (permitted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // This runs after SplashScreen has stored the spec's beacons and before MainActivity4 is
        // built, so it replaces them.
        app.beacons = listOf(beacon)
    }.get()

    // An iBeacon advertisement: Apple's manufacturer data with UUID, major and minor.
    fun advertise(minor: Int) {
        // The record is 27 bytes: 6 header bytes, 16 bytes of UUID, 2 each for major and minor,
        // and 1 final byte.
        val record = ByteBuffer.allocate(27).put(byteArrayOf(26, -1, 0x4C, 0, 2, 0x15))
            .putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).putShort(1).putShort(minor.toShort()).put(-59)
        val result = ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record.array()), -60, 0)
        // single() fails the test unless exactly one scan was started.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(0, result)
    }

    @Test
    fun onlyAMatchingBeaconOpensItsComponent() {
        val main = launchWithBeacon(true)
        val recorder = record()
        // Minor 8 matches no beacon and minor 7 matches b1, so exactly one Beacon event is
        // recorded.
        advertise(8)
        advertise(7)
        assertTrue(waitFor { main.title == "Karte" })
        assertEquals(listOf("b1"), recorder.events.filterIsInstance<Beacon>().map { it.id })
    }

    @Test
    fun noScanBeforeCoarseLocationIsGranted() {
        val main = launchWithBeacon(false)
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        // With no callback before this grant and one after it, the test shows that scanning starts
        // only on the coarse location result for code 10001.
        main.grant(10001, Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(1, shadowOf(adapter.bluetoothLeScanner).scanCallbacks.size)
    }

    @Test
    fun launchForABeaconOpensItsComponentInsteadOfTheStartPage() {
        val main = launch { app.beacons = listOf(beacon); putExtra("beaconId", "b1") }.get()
        assertTrue(waitFor { main.title == "Karte" })
        // Exactly one back-stack entry once the beacon's component is shown.
        assertEquals(1, main.fragmentManager.backStackEntryCount)
    }
}
