/*
 * Passes each joined-member list it receives straight to the room context's addMembers.
 */
package com.netease.yunxin.kit.roomkit.impl

import com.netease.yunxin.kit.roomkit.impl.model.RoomMemberImpl

internal class MembersJoinedDispatcher(
    private val roomContext: RoomContextImpl
) : (List<RoomMemberImpl>) -> Unit {
    override fun invoke(list: List<RoomMemberImpl>) {
        roomContext.addMembers(list)
    }
}
