package com.netease.yunxin.kit.roomkit.api.service

/**
 * Changes of the login state. Rooms end on any event but LOGGED_IN and TOKEN_EXPIRED.
 */
enum class NEAuthEvent {
    LOGGED_IN,
    LOGGED_OUT,
    KICK_OUT,
    TOKEN_EXPIRED,
}
