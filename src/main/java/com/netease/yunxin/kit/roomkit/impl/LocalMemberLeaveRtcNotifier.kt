/*
 * Tells a room listener that the local member, wrapped in a one-element list, has left the RTC
 * channel.
 */
package com.netease.yunxin.kit.roomkit.impl

import com.netease.yunxin.kit.roomkit.api.NERoomListener

internal class LocalMemberLeaveRtcNotifier(
    private val roomContext: RoomContextImpl
) : (NERoomListener) -> Unit {
    override fun invoke(listener: NERoomListener) {
        listener.onMemberLeaveRtcChannel(listOf(roomContext.localMember))
    }
}
