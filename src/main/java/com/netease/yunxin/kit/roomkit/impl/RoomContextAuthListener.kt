/*
 * Ends the room with LOGIN_STATE_ERROR on every auth event except LOGGED_IN and TOKEN_EXPIRED.
 * Those two are ignored, so a token expiry alone leaves the room running.
 */
package com.netease.yunxin.kit.roomkit.impl

import com.netease.yunxin.kit.roomkit.api.NERoomEndReason
import com.netease.yunxin.kit.roomkit.api.service.NEAuthEvent
import com.netease.yunxin.kit.roomkit.api.service.NEAuthListener

internal class RoomContextAuthListener(
    private val roomContext: RoomContextImpl
) : NEAuthListener {
    override fun onAuthEvent(evt: NEAuthEvent) {
        if (evt == NEAuthEvent.LOGGED_IN || evt == NEAuthEvent.TOKEN_EXPIRED) {
            return
        }
        roomContext.shutdown(NERoomEndReason.LOGIN_STATE_ERROR)
    }
}
