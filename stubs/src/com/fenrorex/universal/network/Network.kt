// Stand-in for the maker's unpublished network monitor: listens for the system's connectivity
// broadcast on the application context and tells every registered callback.
package com.fenrorex.universal.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import java.util.concurrent.ConcurrentHashMap

@Suppress("DEPRECATION")
object Network {

    interface ICallback {
        fun onNetworkTransform(isConnected: Boolean, type: Int)
    }

    private val callbacks = ConcurrentHashMap<String, ICallback>()
    private var context: Context? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val isConnected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
            val type = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1)
            callbacks.values.forEach { it.onNetworkTransform(isConnected, type) }
        }
    }

    /** A callback registered again under the same name replaces the earlier one. */
    @Synchronized
    fun register(name: String, callback: ICallback) {
        callbacks[name] = callback
        val application = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
        if (application != null && application !== context) {
            context = application
            application.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }
    }
}
