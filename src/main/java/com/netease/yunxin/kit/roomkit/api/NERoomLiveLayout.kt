package com.netease.yunxin.kit.roomkit.api

/**
 * Layout of a room's live stream; [value] is the server's code.
 */
enum class NERoomLiveLayout(val value: Int) {
    NONE(0),
    GALLERY(1),
    FOCUS(2),
    SCREEN_SHARE(3),
}
