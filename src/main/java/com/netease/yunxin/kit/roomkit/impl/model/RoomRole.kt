package com.netease.yunxin.kit.roomkit.impl.model

import com.netease.yunxin.kit.roomkit.api.NERoomRole

/** A template role; [params] and [rtcRole] set up the RTC engine for its members (RtcUtils). */
data class RoomRole(
    override val name: String = "",
    val params: RoleParams? = null,
    val rtcRole: Int? = null,
) : NERoomRole

data class RoleParams(
    val audio: RoleAudioParams? = null,
    val video: RoleVideoParams? = null,
    val screen: RoleScreenParams? = null,
    val channelProfile: Int? = null,
)

data class RoleAudioParams(val profile: Int = 0, val scenario: Int = 0)

data class RoleVideoParams(val width: Int = 0, val height: Int = 0, val fps: Int = 0)

data class RoleScreenParams(val videoProfile: Int = 0, val fps: Int = 0)
