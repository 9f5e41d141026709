package com.netease.yunxin.kit.roomkit.impl.im

/** States of the IM client's login, as reported to [IMAuthListener]s. */
enum class IMAuthEvent {
    LOGGED_IN,
    NET_BROKEN,
    KICK_OUT,
}
