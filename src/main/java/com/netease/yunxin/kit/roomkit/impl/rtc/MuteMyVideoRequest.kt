/*
 * Asks the room service to delete the current user's "video" stream in this room, tagged with the
 * caller's sequence number. It logs a short form of the outcome and returns that result unchanged,
 * leaving success or failure handling to the caller.
 */
package com.netease.yunxin.kit.roomkit.impl.rtc

import com.netease.yunxin.kit.roomkit.impl.model.NEResult
import com.netease.yunxin.kit.roomkit.impl.utils.RoomLog

internal class MuteMyVideoRequest(
  private val controller: RtcControllerImpl,
  private val sequence: Int
) {
  suspend fun run(): NEResult<Unit> {
    val stopResult = controller.retrofitRoomService.deleteMemberStream(
      controller.roomUuid,
      controller.userUuid,
      "video",
      sequence
    )
    RoomLog.i("RtcControllerImpl", "muteMyVideo: ${stopResult.toShortString()}")
    return stopResult
  }
}
