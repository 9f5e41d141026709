// Stand-in for the outside common-utilities SDK: replaces its network state utility, fed by
// Android's ConnectivityManager default-network callback.
package com.netease.yunxin.kit.common.utils

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper

/**
 * Tells listeners when the default network comes and goes, on the main looper. Until [init] is
 * called there is no source: listeners are only kept, and [isConnected] assumes a network.
 */
object NetworkUtils {
    interface NetworkStateListener {
        fun onConnected(type: NetworkType)

        fun onDisconnected()
    }

    enum class NetworkType { WIFI, MOBILE, ETHERNET, OTHER }

    private val listeners = ListenerRegistry<NetworkStateListener>()
    private var connectivityManager: ConnectivityManager? = null

    @Volatile
    private var connected = true

    /** Starts watching the default network; later calls with the same application do nothing. */
    @SuppressLint("MissingPermission")
    @Synchronized
    fun init(context: Context) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (manager === connectivityManager) return
        connectivityManager = manager
        connected = manager.activeNetwork != null
        val main = Handler(Looper.getMainLooper())
        manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val type = typeOf(manager.getNetworkCapabilities(network))
                main.post {
                    connected = true
                    listeners.notifyListeners { onConnected(type) }
                }
            }

            override fun onLost(network: Network) {
                main.post {
                    connected = false
                    listeners.notifyListeners { onDisconnected() }
                }
            }
        })
    }

    fun isConnected(): Boolean = connected

    fun registerNetworkStatusChangedListener(listener: NetworkStateListener) {
        listeners.addListener(listener)
    }

    fun unregisterNetworkStatusChangedListener(listener: NetworkStateListener) {
        listeners.removeListener(listener)
    }

    private fun typeOf(capabilities: NetworkCapabilities?): NetworkType = when {
        capabilities == null -> NetworkType.OTHER
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.MOBILE
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.ETHERNET
        else -> NetworkType.OTHER
    }
}
