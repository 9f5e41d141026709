package com.netease.yunxin.kit.roomkit.impl

import com.netease.yunxin.kit.corekit.report.IntervalEvent
import com.netease.yunxin.kit.roomkit.impl.model.JoinRoomResult
import com.netease.yunxin.kit.roomkit.impl.model.NEResult
import com.netease.yunxin.kit.roomkit.impl.utils.RoomReporter

/** Adds the room and user of [joinResult] to the event. */
internal fun IntervalEvent.addCommonParams(joinResult: JoinRoomResult) {
    addParam("roomUuid", joinResult.room.roomUuid)
    addParam("roomArchiveId", joinResult.room.roomArchiveId)
    addParam("userUuid", joinResult.member.userUuid)
}

/** The event's result code; a message is kept as the param "msg". */
private fun IntervalEvent.setResult(code: Int, msg: String?) {
    setResult(code)
    if (msg != null) {
        addParam("msg", msg)
    }
}

internal fun IntervalEvent.setResult(result: NEResult<*>) {
    setResult(result.code, result.msg)
}

internal fun IntervalEvent.Step.setResult(result: NEResult<*>) {
    setResult(result.code, result.msg, result.requestId, result.costMillis)
}

/** Sets the event's result and reports the event. */
internal fun IntervalEvent.reportWithResult(code: Int, msg: String?) {
    setResult(code, msg)
    RoomReporter.reportEvent(this)
}

internal fun IntervalEvent.reportWithResult(result: NEResult<*>) {
    setResult(result)
    RoomReporter.reportEvent(this)
}
