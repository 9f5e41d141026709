package com.netease.yunxin.kit.roomkit.api

/**
 * A member's role, as named in the room template.
 */
interface NERoomRole {
    val name: String
}
