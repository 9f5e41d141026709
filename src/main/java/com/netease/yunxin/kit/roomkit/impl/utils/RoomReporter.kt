package com.netease.yunxin.kit.roomkit.impl.utils

import com.netease.yunxin.kit.corekit.report.EventReporter
import com.netease.yunxin.kit.corekit.report.IntervalEvent

/** Hands the SDK's events to the report sink. */
object RoomReporter {
    fun reportEvent(event: IntervalEvent) {
        EventReporter.report(event)
    }
}
