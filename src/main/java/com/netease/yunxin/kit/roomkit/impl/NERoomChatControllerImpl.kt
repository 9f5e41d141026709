package com.netease.yunxin.kit.roomkit.impl

import com.netease.yunxin.kit.common.utils.ListenerRegistry
import com.netease.yunxin.kit.roomkit.api.NERoomChatController
import com.netease.yunxin.kit.roomkit.api.NERoomListener
import com.netease.yunxin.kit.roomkit.impl.im.IMRepository
import com.netease.yunxin.kit.roomkit.impl.model.RoomData
import com.netease.yunxin.kit.roomkit.impl.utils.CoroutineRunner
import com.netease.yunxin.kit.roomkit.impl.utils.RoomLog

/**
 * The room's chatroom. The local member's nickname and tags are sent to the IM service in the
 * background; the outcome is only logged. A room without a chatroom, or a destroyed controller,
 * sends nothing.
 */
internal class NERoomChatControllerImpl(
    private val chatroomId: String?,
    roomData: RoomData,
    roomListenerRegistry: ListenerRegistry<NERoomListener>,
    private val imRepository: IMRepository,
) : CoroutineRunner(), NERoomChatController, IDestroyable {

    companion object {
        private const val TAG = "ChatController"
    }

    private var destroyed = false

    fun updateMyChatroomNickname(name: String) {
        val id = chatroomId?.takeUnless { destroyed } ?: return
        launch {
            val result = executeCatching { imRepository.updateChatroomNickname(id, name) }
            RoomLog.i(TAG, "updateMyChatroomNickname: ${result.toShortString()}")
        }
    }

    fun updateChatroomTags(tags: List<String>, notifyTags: String, notifyTargetTags: String?) {
        val id = chatroomId?.takeUnless { destroyed } ?: return
        launch {
            val result = executeCatching {
                imRepository.updateChatroomTags(id, tags, notifyTags, notifyTargetTags)
            }
            RoomLog.i(TAG, "updateChatroomTags: tags=$tags, ${result.toShortString()}")
        }
    }

    override fun destroy() {
        destroyed = true
    }
}
