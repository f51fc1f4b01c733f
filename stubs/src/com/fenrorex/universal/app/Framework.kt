// Stand-in for the maker's unpublished framework entry: the device information the library reads.
package com.fenrorex.universal.app

import android.os.Build

class DeviceInfo(val identification: String?)

object Framework {
    @Suppress("DEPRECATION")
    fun getDeviceInfo(): DeviceInfo? = DeviceInfo(Build.SERIAL)
}
