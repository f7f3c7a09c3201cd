// Stand-in for a location SDK (a device service that no registry serves): while started, it
// hands the device's last known location, from Android's LocationManager, to its listeners every
// scan span (once when the span is under 1000 ms), until stopped.
package com.baidu.location

import android.content.Context
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

class BDLocation {
    var latitude = Double.MIN_VALUE
    var longitude = Double.MIN_VALUE
    var radius = 0f
    var coorType: String? = null
    /**
     * This stub never sets it, so it stays 0, unlike the library, which reports a result code for
     * each fix.
     */
    var locType = 0
}

abstract class BDAbstractLocationListener {
    abstract fun onReceiveLocation(location: BDLocation?)
}

class LocationClientOption {
    enum class LocationMode { Hight_Accuracy, Battery_Saving, Device_Sensors }

    var mode = LocationMode.Hight_Accuracy
    var coor = "gcj02"
    var span = 0
    var gps = false
    var notifyOn = false
    var killProcessIgnored = true
    var cacheExceptionIgnored = false
    var wifiTimeOut = 0
    var simulateGps = false

    fun setLocationMode(mode: LocationMode) { this.mode = mode }
    fun setCoorType(coorType: String) { coor = coorType }
    fun setScanSpan(scanSpan: Int) { span = scanSpan }
    fun setOpenGps(openGps: Boolean) { gps = openGps }
    fun setLocationNotify(notify: Boolean) { notifyOn = notify }
    fun setIgnoreKillProcess(ignore: Boolean) { killProcessIgnored = ignore }
    fun SetIgnoreCacheException(ignore: Boolean) { cacheExceptionIgnored = ignore }
    fun setWifiCacheTimeOut(timeOut: Int) { wifiTimeOut = timeOut }
    fun setEnableSimulateGps(enable: Boolean) { simulateGps = enable }
}

class LocationClient(private val context: Context) {
    private val listeners = ArrayList<BDAbstractLocationListener>()
    private val handler = Handler(Looper.getMainLooper())
    var option = LocationClientOption()
        private set
    var isStarted = false
        private set

    private val scan = object : Runnable {
        override fun run() {
            val location = BDLocation()
            // Only the label is set: the coordinates are passed on as the platform gives them, not
            // converted to this type as the library does.
            location.coorType = option.coor
            lastKnown()?.let {
                location.latitude = it.latitude
                location.longitude = it.longitude
                location.radius = it.accuracy
            }
            listeners.toList().forEach { it.onReceiveLocation(location) }
            if (isStarted && option.span >= 1000) handler.postDelayed(this, option.span.toLong())
        }
    }

    private fun lastKnown(): android.location.Location? {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = if (option.gps) listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER) else listOf(LocationManager.NETWORK_PROVIDER)
        return try {
            providers.mapNotNull { manager.getLastKnownLocation(it) }.firstOrNull()
        } catch (e: SecurityException) {
            null
        }
    }

    fun registerLocationListener(listener: BDAbstractLocationListener) {
        listeners.add(listener)
    }

    fun setLocOption(option: LocationClientOption) {
        this.option = option
    }

    fun start() {
        if (isStarted) return
        isStarted = true
        handler.post(scan)
    }

    fun stop() {
        isStarted = false
        handler.removeCallbacks(scan)
    }
}
