// Stand-in for the outside reporting SDK: replaces its report sink. It only writes each event to
// the Android log; nothing leaves the device.
package com.netease.yunxin.kit.corekit.report

import android.util.Log

object EventReporter {
    private const val TAG = "EventReporter"

    fun report(event: IntervalEvent) {
        Log.i(TAG, event.toString())
    }
}
