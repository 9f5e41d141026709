package com.netease.yunxin.kit.roomkit.api

/**
 * What to stream live: the members in [userUuidList], laid out by [liveLayout].
 */
data class NERoomLiveRequest(
    val title: String,
    val liveLayout: NERoomLiveLayout,
    val password: String? = null,
    val userUuidList: List<String>,
)
