package com.netease.yunxin.kit.roomkit.impl.live

import com.netease.yunxin.kit.roomkit.api.NECallback
import com.netease.yunxin.kit.roomkit.api.NERoomLiveController
import com.netease.yunxin.kit.roomkit.api.NERoomLiveRequest
import com.netease.yunxin.kit.roomkit.impl.IDestroyable
import com.netease.yunxin.kit.roomkit.impl.model.JoinRoomResult
import com.netease.yunxin.kit.roomkit.impl.model.RoomData
import com.netease.yunxin.kit.roomkit.impl.model.map
import com.netease.yunxin.kit.roomkit.impl.repository.LiveRepository
import com.netease.yunxin.kit.roomkit.impl.utils.CoroutineRunner
import com.netease.yunxin.kit.roomkit.impl.utils.RoomLog

/**
 * Live streaming of one room: each call goes to the server, which answers with its code. The
 * room's live state itself follows the room events. [joinResult] is what the room context passes;
 * nothing of it is needed here.
 */
internal class LiveControllerImpl(
    @Suppress("UNUSED_PARAMETER") joinResult: JoinRoomResult,
    private val roomData: RoomData,
    private val liveRepository: LiveRepository,
) : CoroutineRunner(), NERoomLiveController, IDestroyable {

    companion object {
        private const val TAG = "LiveController"
    }

    override fun startLive(request: NERoomLiveRequest, callback: NECallback<Unit>?) {
        RoomLog.api(TAG, "startLive: ${request.describe()}")
        launch(callback) {
            liveRepository.startLive(roomData.roomUuid, RoomLiveRequest(request)).map { }
        }
    }

    override fun updateLive(request: NERoomLiveRequest, callback: NECallback<Unit>?) {
        RoomLog.api(TAG, "updateLive: ${request.describe()}")
        launch(callback) {
            liveRepository.updateLive(roomData.roomUuid, RoomLiveRequest(request)).map { }
        }
    }

    override fun stopLive(callback: NECallback<Unit>?) {
        RoomLog.api(TAG, "stopLive")
        launch(callback) {
            liveRepository.stopLive(roomData.roomUuid)
        }
    }

    /** Nothing is held: the calls in flight finish as usual. */
    override fun destroy() {
        RoomLog.api(TAG, "destroy")
    }

    /** The request for the log, without its password. */
    private fun NERoomLiveRequest.describe(): String =
        "title=$title, layout=$liveLayout, users=$userUuidList, hasPassword=${password != null}"
}
