package com.netease.yunxin.kit.roomkit.api.model

/**
 * The device that plays the room's audio.
 */
enum class NEAudioOutputDevice {
    SPEAKER_PHONE,
    WIRED_HEADSET,
    EARPIECE,
    BLUETOOTH_HEADSET,
}
