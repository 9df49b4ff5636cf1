/*
 * Tells whether the device is online and whether that link is Wi-Fi or ethernet, reading the
 * application's ConnectivityManager on every call. Both checks read the older active network info
 * first, and use the active network's capabilities only when that info is null.
 */
package com.jalvetec.framework.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkUtils {

    /**
     * Null when the service, an active network or its capabilities are missing.
     */
    private fun capabilities(): NetworkCapabilities? {
        val cm = Utils.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return null
        val network = cm.activeNetwork ?: return null
        return cm.getNetworkCapabilities(network)
    }

    /**
     * Whether any network is up.
     */
    @JvmStatic
    fun isConnected(): Boolean {
        val cm = Utils.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        @Suppress("DEPRECATION")
        val info = cm.activeNetworkInfo
        @Suppress("DEPRECATION")
        if (info != null) return info.isConnected
        // With no network info, online means the active network offers internet access; no active
        // network gives false.
        return capabilities()?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    /**
     * Whether the active network is Wi-Fi (or ethernet), i.e. not metered mobile data.
     */
    @JvmStatic
    fun isWifiConnected(): Boolean {
        // A Wi-Fi network that is not connected counts as false.
        if (!isConnected()) return false
        val cm = Utils.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        @Suppress("DEPRECATION")
        val info = cm.activeNetworkInfo
        @Suppress("DEPRECATION")
        if (info != null) {
            // Ethernet counts as Wi-Fi here, so a connected cable link also returns true.
            return info.type == ConnectivityManager.TYPE_WIFI || info.type == ConnectivityManager.TYPE_ETHERNET
        }
        val caps = capabilities() ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }
}
