package com.netease.yunxin.kit.roomkit.api.service

/**
 * A room to create from the template [templateId]; [seatInitParams] gives it seats.
 */
data class NECreateRoomParams(
    val roomUuid: String,
    val roomName: String,
    val templateId: Int,
    val password: String? = null,
    val initialProperties: Map<String, String> = emptyMap(),
    val seatInitParams: NESeatInitParams? = null,
    val roomProfile: NERoomProfile = NERoomProfile.CONFERENCE,
)
