package com.netease.yunxin.kit.roomkit.impl.utils

/** The local member's chatroom tags. */
object RoomUtils {
    /** The role of observers, who watch the room without taking part in it. */
    internal const val OBSERVER_ROLE = "2E57BC78A5854B26AD3C"

    /** A member is tagged with its role. */
    fun getChatroomTags(role: String): List<String> = listOf(role)

    /**
     * The tag expression (JSON) of the members told of the local member's chatroom changes: all
     * but observers.
     */
    fun getChatroomNotifyTags(): String = """{"not":"$OBSERVER_ROLE"}"""
}
