package com.netease.yunxin.kit.roomkit.api.service

/**
 * A user of another app that joins with that app's key and token.
 */
data class NECrossAppAuthorization(
    val appKey: String,
    val user: String,
    val token: String,
)
