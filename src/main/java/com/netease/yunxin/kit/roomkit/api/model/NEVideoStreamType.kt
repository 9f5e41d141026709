package com.netease.yunxin.kit.roomkit.api.model

/**
 * Quality of a remote video stream to subscribe to.
 */
enum class NEVideoStreamType {
    HIGH,
    LOW,
}
