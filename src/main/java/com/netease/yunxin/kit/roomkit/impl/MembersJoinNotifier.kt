/*
 * Reports the list of members fixed at construction to a room listener as having joined the room.
 */
package com.netease.yunxin.kit.roomkit.impl

import com.netease.yunxin.kit.roomkit.api.NERoomListener
import com.netease.yunxin.kit.roomkit.impl.model.RoomMemberImpl

internal class MembersJoinNotifier(
    private val members: List<RoomMemberImpl>
) : (NERoomListener) -> Unit{
    override fun invoke(listener: NERoomListener) {
        listener.onMemberJoinRoom(members)
    }
}
