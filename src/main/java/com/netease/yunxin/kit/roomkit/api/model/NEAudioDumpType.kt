/*
 * Selects what startAudioDump writes.
 */
package com.netease.yunxin.kit.roomkit.api.model

/**
 * What NERoomRtcController.startAudioDump writes.
 */
enum class NEAudioDumpType {
    PCM,
    ALL,
    WAV,
}
