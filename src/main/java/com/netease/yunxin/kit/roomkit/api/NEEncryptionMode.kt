package com.netease.yunxin.kit.roomkit.api

/**
 * Media encryption algorithm used with NERoomRtcController.enableEncryption.
 */
enum class NEEncryptionMode {
    SM4_ECB,
}
