package com.netease.yunxin.kit.roomkit.api.model

/**
 * Server addresses of the media services, given in NERoomKitOptions or fetched at initialise.
 */
data class NEServerConfig(
    val rtcServerConfig: NERtcServerConfig? = null,
    val whiteboardServerConfig: NEWhiteboardServerConfig? = null,
)
