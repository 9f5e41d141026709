package com.netease.yunxin.kit.roomkit.api.model

/**
 * Reverb applied to the local voice.
 */
data class NERoomReverbParam(
    val wetGain: Float = 0f,
    val dryGain: Float = 1f,
    val damping: Float = 1f,
    val decayTime: Float = 0.1f,
    val preDelay: Float = 0f,
    val roomSize: Float = 0.1f,
)
