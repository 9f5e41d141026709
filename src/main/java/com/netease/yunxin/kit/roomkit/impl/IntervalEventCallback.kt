package com.netease.yunxin.kit.roomkit.impl

import com.netease.yunxin.kit.corekit.report.IntervalEvent
import com.netease.yunxin.kit.roomkit.api.NECallback

/**
 * Reports [event] with the result (also on its current step), then passes the result on to
 * [callback].
 */
internal class IntervalEventCallback<T>(
    private val event: IntervalEvent,
    private val callback: NECallback<T>?,
) : NECallback<T> {
    override fun onResult(code: Int, msg: String?, data: T?) {
        event.currentStep()?.setResult(code)
        event.reportWithResult(code, msg)
        callback?.onResult(code, msg, data)
    }
}
