/*
 * Passes each removed-member list it receives straight to the room context's removeMembers.
 */
package com.netease.yunxin.kit.roomkit.impl

import com.netease.yunxin.kit.roomkit.impl.model.RoomMemberImpl

internal class MembersRemovedDispatcher(
    private val roomContext: RoomContextImpl
) : (List<RoomMemberImpl>) -> Unit{
    override fun invoke(list: List<RoomMemberImpl>) {
        roomContext.removeMembers(list)
    }

}
