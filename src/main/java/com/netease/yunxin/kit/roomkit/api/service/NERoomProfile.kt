package com.netease.yunxin.kit.roomkit.api.service

/**
 * The kind of room; [value] is the server's code.
 */
enum class NERoomProfile(val value: Int) {
    CONFERENCE(0),
    LIVE(1),
}
