package com.netease.yunxin.kit.roomkit.api.service

/**
 * Who joins [roomUuid] and with which role of the room's template.
 */
data class NEJoinRoomParams(
    val roomUuid: String,
    val userName: String,
    val role: String,
    val avatar: String? = null,
    val password: String? = null,
    val initialProperties: Map<String, String> = emptyMap(),
    val crossAppAuthorization: NECrossAppAuthorization? = null,
)
