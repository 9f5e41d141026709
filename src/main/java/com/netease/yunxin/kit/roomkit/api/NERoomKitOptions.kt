package com.netease.yunxin.kit.roomkit.api

import com.netease.yunxin.kit.roomkit.api.model.NEServerConfig

/**
 * Options of NERoomKit.initialize. Without [serverConfig], it is fetched from [serverUrl].
 */
data class NERoomKitOptions(
    val appKey: String,
    val serverUrl: String,
    val serverConfig: NEServerConfig? = null,
)
