package com.netease.yunxin.kit.roomkit.impl

/**
 * A part of a room that releases what it holds when the room shuts down.
 */
interface IDestroyable {
    fun destroy()
}
