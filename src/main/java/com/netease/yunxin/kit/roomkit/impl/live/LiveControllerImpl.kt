package com.netease.yunxin.kit.roomkit.impl.live

import com.netease.yunxin.kit.corekit.report.IntervalEvent
import com.netease.yunxin.kit.roomkit.api.NECallback
import com.netease.yunxin.kit.roomkit.api.NERoomLiveController
import com.netease.yunxin.kit.roomkit.api.NERoomLiveRequest
import com.netease.yunxin.kit.roomkit.impl.IDestroyable
import com.netease.yunxin.kit.roomkit.impl.addCommonParams
import com.netease.yunxin.kit.roomkit.impl.model.JoinRoomResult
import com.netease.yunxin.kit.roomkit.impl.model.NEResult
import com.netease.yunxin.kit.roomkit.impl.model.RoomData
import com.netease.yunxin.kit.roomkit.impl.model.map
import com.netease.yunxin.kit.roomkit.impl.repository.LiveRepository
import com.netease.yunxin.kit.roomkit.impl.setResult
import com.netease.yunxin.kit.roomkit.impl.utils.CoroutineRunner
import com.netease.yunxin.kit.roomkit.impl.utils.RoomLog
import com.netease.yunxin.kit.roomkit.impl.utils.RoomReporter

/**
 * Live streaming of one room: each call goes to the server and is reported. The room's live
 * state itself follows the room events.
 */
internal class LiveControllerImpl(
    private val joinResult: JoinRoomResult,
    private val roomData: RoomData,
    private val liveRepository: LiveRepository,
) : CoroutineRunner(), NERoomLiveController, IDestroyable {

    companion object {
        private const val TAG = "LiveController"
    }

    override fun startLive(request: NERoomLiveRequest, callback: NECallback<Unit>?) {
        RoomLog.api(TAG, "startLive: ${request.describe()}")
        launch(callback) {
            report("RoomKit_start_live", liveRepository.startLive(roomData.roomUuid, RoomLiveRequest(request)))
                .map { }
        }
    }

    override fun updateLive(request: NERoomLiveRequest, callback: NECallback<Unit>?) {
        RoomLog.api(TAG, "updateLive: ${request.describe()}")
        launch(callback) {
            report("RoomKit_update_live", liveRepository.updateLive(roomData.roomUuid, RoomLiveRequest(request)))
                .map { }
        }
    }

    override fun stopLive(callback: NECallback<Unit>?) {
        RoomLog.api(TAG, "stopLive")
        launch(callback) {
            report("RoomKit_stop_live", liveRepository.stopLive(roomData.roomUuid))
        }
    }

    /** Nothing is held: the calls in flight finish and report as usual. */
    override fun destroy() {
        RoomLog.api(TAG, "destroy")
    }

    private fun <T> report(eventId: String, result: NEResult<T>): NEResult<T> {
        RoomReporter.reportEvent(
            IntervalEvent(eventId).apply {
                addCommonParams(joinResult)
                setResult(result)
            }
        )
        return result
    }

    /** The request for the log, without its password. */
    private fun NERoomLiveRequest.describe(): String =
        "title=$title, layout=$liveLayout, users=$userUuidList, hasPassword=${password != null}"
}
