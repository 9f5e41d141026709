package com.netease.yunxin.kit.roomkit.api

/**
 * A member of a room, local or remote.
 */
interface NERoomMember {
    val uuid: String
    val name: String
    val role: NERoomRole
    val isAudioOn: Boolean
    val isVideoOn: Boolean
    val isSharingScreen: Boolean
    val isInRtcChannel: Boolean
}
