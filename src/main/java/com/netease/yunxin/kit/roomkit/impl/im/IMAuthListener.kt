package com.netease.yunxin.kit.roomkit.impl.im

/** Told of the IM client's login state changes. */
interface IMAuthListener {
    fun onIMAuthEvent(evt: IMAuthEvent)
}
