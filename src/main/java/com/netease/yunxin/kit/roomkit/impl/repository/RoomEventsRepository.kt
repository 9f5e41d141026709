package com.netease.yunxin.kit.roomkit.impl.repository

import com.netease.yunxin.kit.roomkit.impl.model.RoomEvent
import kotlinx.coroutines.flow.Flow

/** The room events the server pushes, for every room the user is in. */
interface RoomEventsRepository {
    fun getRoomEvents(): Flow<RoomEvent>
}
