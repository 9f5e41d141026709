package com.netease.yunxin.kit.roomkit.impl

import com.netease.yunxin.kit.roomkit.api.NERoomKit

/** A service whose calls need an initialised SDK. */
interface InitializeAwareService {
    /** Throws IllegalStateException when the SDK is not initialised. */
    fun ensureInitialized() {
        check(NERoomKit.instance.isInitialized) { "NERoomKit is not initialized" }
    }
}
