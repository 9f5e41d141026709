package com.netease.yunxin.kit.roomkit.impl

import com.netease.yunxin.kit.roomkit.impl.model.JoinRoomResult
import com.netease.yunxin.kit.roomkit.impl.model.RoomSnapshotResult
import com.netease.yunxin.kit.roomkit.impl.model.RoomTemplateResult

/** What a join brings to the new room context; the snapshot is null when none was fetched. */
internal class JoinRoomResponse(
    val templateResult: RoomTemplateResult,
    val firstSnapshotResult: RoomSnapshotResult?,
    val joinResult: JoinRoomResult,
)
