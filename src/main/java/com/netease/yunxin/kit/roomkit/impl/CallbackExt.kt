package com.netease.yunxin.kit.roomkit.impl

import com.netease.yunxin.kit.roomkit.api.NECallback

/**
 * Shorthands to complete an [NECallback].
 */
internal object CallbackExt {
    /** Completes with [code] and no data. */
    fun <T> onResult(callback: NECallback<T>, code: Int, msg: String? = null) {
        callback.onResult(code, msg, null)
    }

    /** Completes with code 0 and [data]. */
    fun <T> successWith(callback: NECallback<T>, data: T) {
        callback.onResult(0, null, data)
    }
}
