/*
 * Forwards a member role change to a room listener with the source member, the old role and the
 * new role.
 */
package com.netease.yunxin.kit.roomkit.impl

import com.netease.yunxin.kit.roomkit.api.NERoomListener
import com.netease.yunxin.kit.roomkit.impl.model.MemberPropertyChangeEvent
import com.netease.yunxin.kit.roomkit.impl.model.RoleChange

internal class MemberRoleChangedNotifier(
    private val evt: MemberPropertyChangeEvent
) : (NERoomListener) -> Unit {
    override fun invoke(listener: NERoomListener) {
        // After the cast, evt is smart-cast to RoleChange, so newValue comes from the same
        // RoleChange; any other event type throws ClassCastException.
        listener.onMemberRoleChanged(
            evt.getSource(),
            (evt as RoleChange).oldValue,
            evt.newValue
        )
    }
}
