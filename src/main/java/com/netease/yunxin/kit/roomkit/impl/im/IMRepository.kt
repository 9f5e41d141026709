package com.netease.yunxin.kit.roomkit.impl.im

import com.netease.yunxin.kit.roomkit.impl.model.NEResult

/** The IM client as the rooms use it: its login state and the chatroom member's info. */
interface IMRepository {
    fun addAuthListener(l: IMAuthListener)

    fun removeAuthListener(l: IMAuthListener)

    suspend fun updateChatroomNickname(chatroomId: String, nickname: String): NEResult<Unit>

    suspend fun updateChatroomTags(
        chatroomId: String,
        tags: List<String>,
        notifyTags: String,
        notifyTargetTags: String?,
    ): NEResult<Unit>
}
