package com.netease.yunxin.kit.roomkit.api

/**
 * The kind of client a member joined from; [value] is the server's name for it.
 */
enum class NEClientType(val value: String) {
    UNKNOWN("UNKNOWN"),
    ANDROID("ANDROID"),
    IOS("IOS"),
    PC("PC"),
    MAC("MAC"),
    WEB("WEB"),
    SIP("SIP");

    companion object {
        /** An unknown value gives [UNKNOWN]. */
        fun fromValue(value: String): NEClientType = entries.firstOrNull { it.value == value } ?: UNKNOWN
    }
}
