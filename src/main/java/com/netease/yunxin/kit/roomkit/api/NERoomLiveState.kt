package com.netease.yunxin.kit.roomkit.api

/**
 * State of a room's live stream; [value] is the server's code.
 */
enum class NERoomLiveState(val value: Int) {
    IDLE(0),
    STARTED(1),
    ENDED(2),
}
