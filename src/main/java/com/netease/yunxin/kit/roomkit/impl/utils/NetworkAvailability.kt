package com.netease.yunxin.kit.roomkit.impl.utils

import com.netease.yunxin.kit.common.utils.NetworkUtils
import kotlinx.coroutines.CompletableDeferred

/** Returns once the device has a network connection: at once when it has one already. */
suspend fun waitUntilNetworkAvailable() {
    val connected = CompletableDeferred<Unit>()
    val listener = object : NetworkUtils.NetworkStateListener {
        override fun onConnected(type: NetworkUtils.NetworkType) {
            connected.complete(Unit)
        }

        override fun onDisconnected() {}
    }
    // Listening before checking, so a connection made in between is not missed.
    NetworkUtils.registerNetworkStatusChangedListener(listener)
    try {
        if (!NetworkUtils.isConnected()) connected.await()
    } finally {
        NetworkUtils.unregisterNetworkStatusChangedListener(listener)
    }
}
