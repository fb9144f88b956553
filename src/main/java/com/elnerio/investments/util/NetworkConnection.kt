/*
 * Reports whether the device's active network is available and connected, through one shared
 * instance that getInstance returns. Each isOnline call overwrites the shared connected and
 * connectivityManager fields.
 */
package com.elnerio.investments.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Log

class NetworkConnection private constructor() {

    var connected: Boolean = false
    var connectivityManager: ConnectivityManager? = null
    var wifiInfo: NetworkInfo? = null
    var mobileInfo: NetworkInfo? = null

    fun isOnline(con: Context): Boolean {
        try {
            val cm = con.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager = cm
            val activeNetworkInfo = cm.activeNetworkInfo
            connected = activeNetworkInfo != null && activeNetworkInfo.isAvailable && activeNetworkInfo.isConnected

            return connected

        } catch (e: Exception) {
            println("CheckConnectivity Exception: " + e.message)
            Log.v("connectivity", e.toString())
        }

        return connected
    }

    companion object {
        private val instance = NetworkConnection()
        var context: Context? = null


        fun getInstance(ctx: Context?): NetworkConnection {
            // context is only stored here, and isOnline uses the Context passed to it instead.
            context = ctx
            return instance
        }
    }
}
