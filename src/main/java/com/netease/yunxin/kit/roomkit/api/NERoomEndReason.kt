package com.netease.yunxin.kit.roomkit.api

/**
 * Why a room ended for the local user.
 */
enum class NERoomEndReason {
    LEAVE_BY_SELF,
    KICK_OUT,
    KICK_BY_SELF,
    CLOSE_BY_MEMBER,
    CLOSE_BY_BACKEND,
    END_OF_LIFE,
    ALL_MEMBERS_OUT,
    LOGIN_STATE_ERROR,
    SYNC_DATA_ERROR,
    UNKNOWN;

    /** The name in lower camel case, e.g. "closeByMember" for CLOSE_BY_MEMBER. */
    fun getCamelCaseName(): String =
        name.lowercase().split('_').mapIndexed { i, part ->
            if (i == 0) part else part.replaceFirstChar { it.uppercase() }
        }.joinToString("")
}
