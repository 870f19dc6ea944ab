// Stand-in for the few Google Play services location members that MainActivity4 calls. Google Play
// services is not on the hosts here; this hands on to Android's LocationManager (GPS provider).
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

import com.google.android.gms.tasks.Task

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Reads the GPS fix synchronously on each access, whereas the real client's task completes
     * later.
     */
    val lastLocation: Task<Location>
        get() = Task(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER))

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.intervalMillis, 0f, callback.listener, looper)
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        locationManager.removeUpdates(callback.listener)
    }
}

class LocationRequest {
    internal var intervalMillis = 0L

    fun setInterval(millis: Long): LocationRequest {
        intervalMillis = millis
        return this
    }

    companion object {
        @JvmStatic
        fun create() = LocationRequest()
    }
}

abstract class LocationCallback {
    /**
     * Only location results are forwarded; onLocationAvailability is never called here, unlike in
     * Play services.
     */
    internal val listener = LocationListener { onLocationResult(LocationResult(it)) }

    open fun onLocationResult(locationResult: LocationResult) {}

    open fun onLocationAvailability(locationAvailability: LocationAvailability) {}
}

class LocationResult(val lastLocation: Location?)

class LocationAvailability
