package com.netease.yunxin.kit.roomkit.api

/**
 * Result of an asynchronous call: code 0 means success, data may be null on failure.
 */
fun interface NECallback<T> {
    fun onResult(code: Int, msg: String?, data: T?)
}
