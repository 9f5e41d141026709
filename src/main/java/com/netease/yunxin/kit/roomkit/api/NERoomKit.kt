package com.netease.yunxin.kit.roomkit.api

import android.content.Context
import com.netease.yunxin.kit.roomkit.impl.NERoomKitImpl

/**
 * Entry of the SDK: initialise it once, then get its services.
 */
abstract class NERoomKit {
    companion object {
        @JvmStatic
        val instance: NERoomKit by lazy { NERoomKitImpl() }
    }

    abstract val isInitialized: Boolean

    abstract fun initialize(context: Context, options: NERoomKitOptions, callback: NECallback<Unit>? = null)

    /** The service of type [clazz], e.g. NERoomService or NEAuthService. */
    abstract fun <T> getService(clazz: Class<T>): T
}
