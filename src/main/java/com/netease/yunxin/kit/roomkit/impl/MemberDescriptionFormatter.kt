/*
 * Renders a member as "(userUuid, name)". For example, user u1 named Ann gives "(u1, Ann)".
 */
package com.netease.yunxin.kit.roomkit.impl

import com.netease.yunxin.kit.roomkit.impl.model.RoomMemberImpl

internal object MemberDescriptionFormatter: (RoomMemberImpl) -> CharSequence {
    override fun invoke(member: RoomMemberImpl): CharSequence {
        return "(${member.userUuid}, ${member.name})"
    }
}
