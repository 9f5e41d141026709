package com.netease.yunxin.kit.roomkit.api.model

/**
 * The audio stream an effect or a mixing file is sent on.
 */
enum class NERoomRtcAudioStreamType {
    NERtcAudioStreamTypeMain,
    NERtcAudioStreamTypeSub,
}
