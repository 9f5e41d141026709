/*
 * Forwards a member name change to a room listener as the event's source member plus the new name.
 */
package com.netease.yunxin.kit.roomkit.impl

import com.netease.yunxin.kit.roomkit.api.NERoomListener
import com.netease.yunxin.kit.roomkit.impl.model.MemberPropertyChangeEvent
import com.netease.yunxin.kit.roomkit.impl.model.UserNameChange

internal class MemberNameChangedNotifier(
    private val evt: MemberPropertyChangeEvent
) : (NERoomListener) -> Unit {
    override fun invoke(listener: NERoomListener) {
        // The event must be a UserNameChange; any other subtype makes this cast throw
        // ClassCastException.
        listener.onMemberNameChanged(evt.getSource(), (evt as UserNameChange).newValue)
    }
}
