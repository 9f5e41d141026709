package com.netease.yunxin.kit.roomkit.api.model

/**
 * The room's connection (IM and RTC together) was lost or is back.
 */
enum class NERoomConnectType {
    Disconnect,
    Reconnect,
}
