package com.netease.yunxin.kit.roomkit.api.model

/**
 * The audio volume of one member.
 */
data class NEMemberVolumeInfo(val userUuid: String, val volume: Int)
