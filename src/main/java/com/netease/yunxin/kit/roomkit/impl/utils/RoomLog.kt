package com.netease.yunxin.kit.roomkit.impl.utils

import android.content.Context
import android.util.Log
import java.io.File

/** The SDK's log, on android.util.Log with tags prefixed "RoomKit-". */
object RoomLog {
    private const val PREFIX = "RoomKit-"

    fun d(tag: String, msg: String) {
        Log.d(PREFIX + tag, msg)
    }

    fun i(tag: String, msg: String) {
        Log.i(PREFIX + tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(PREFIX + tag, msg)
    }

    fun e(tag: String, msg: String, t: Throwable? = null) {
        Log.e(PREFIX + tag, msg, t)
    }

    /** A call of the SDK's public API. */
    fun api(tag: String, msg: String) {
        Log.i(PREFIX + tag, "api: $msg")
    }

    /** The folder the RTC engine writes its logs to. */
    fun getNERtcRootPath(context: Context): String = File(context.filesDir, "rtc_log").absolutePath
}
