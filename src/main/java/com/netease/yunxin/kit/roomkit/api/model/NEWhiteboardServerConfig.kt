package com.netease.yunxin.kit.roomkit.api.model

/**
 * Address of the whiteboard server; null keeps the default.
 */
data class NEWhiteboardServerConfig(
    val serverUrl: String? = null,
)
