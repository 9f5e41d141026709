/*
 * Tracks IM connectivity on the room context and resynchronizes room state after an IM login.
 */
package com.netease.yunxin.kit.roomkit.impl

import com.netease.yunxin.kit.roomkit.impl.im.IMAuthEvent
import com.netease.yunxin.kit.roomkit.impl.im.IMAuthListener
import com.netease.yunxin.kit.roomkit.impl.utils.RoomLog

internal class RoomContextImListener(
    private val roomContext: RoomContextImpl
) : IMAuthListener {
    override fun onIMAuthEvent(evt: IMAuthEvent) {
        RoomLog.i("RoomContext", "imEventListener evt: $evt")
        // Only LOGGED_IN and NET_BROKEN have an effect; any other IM auth event changes neither
        // the connection flag nor room state.
        when (evt) {
            IMAuthEvent.LOGGED_IN -> {
                RoomLog.i("RoomContext", "imEventListener reLogin, start fetchSnapshot start")
                // Each IM login requests a throttled snapshot fetch, tagged with the login reason
                // and the IM-login trigger. The fetch is requested before isIMConnected is set
                // back to true.
                roomContext.fetchSnapshotThrottled(RoomContextImpl.LOGIN, RoomContextImpl.TRIGGER_BY_IM_LOGIN)
                roomContext.isIMConnected = true
            }
            IMAuthEvent.NET_BROKEN -> {
                roomContext.isIMConnected = false
            }
            else -> {

            }
        }
    }
}
