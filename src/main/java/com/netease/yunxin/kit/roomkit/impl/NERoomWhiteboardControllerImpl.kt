/*
 * Its constructor arguments (app key, whiteboard config, join result, room data, listener
 * registry, repository) are plain parameters, not properties, so none of them is kept once
 * construction ends. destroy, called at room shutdown, only writes a log line, and calling it
 * again just logs again.
 */
package com.netease.yunxin.kit.roomkit.impl

import com.netease.yunxin.kit.common.utils.ListenerRegistry
import com.netease.yunxin.kit.roomkit.api.NERoomListener
import com.netease.yunxin.kit.roomkit.api.NERoomWhiteboardController
import com.netease.yunxin.kit.roomkit.api.model.NEWhiteboardServerConfig
import com.netease.yunxin.kit.roomkit.impl.model.JoinRoomResult
import com.netease.yunxin.kit.roomkit.impl.model.RoomData
import com.netease.yunxin.kit.roomkit.impl.repository.RoomRepository
import com.netease.yunxin.kit.roomkit.impl.utils.RoomLog

/**
 * The room's whiteboard. Who shares it is kept in RoomData; the controller holds nothing to
 * release.
 */
internal class NERoomWhiteboardControllerImpl(
    appKey: String,
    whiteBoardConfig: NEWhiteboardServerConfig?,
    joinResult: JoinRoomResult,
    roomData: RoomData,
    roomListenerRegistry: ListenerRegistry<NERoomListener>,
    roomRepository: RoomRepository,
) : NERoomWhiteboardController, IDestroyable {

    override fun destroy() {
        RoomLog.i("WhiteboardController", "destroy")
    }
}
