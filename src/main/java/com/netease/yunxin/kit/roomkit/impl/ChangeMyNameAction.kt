/*
 * When invoked, sets the local user's chatroom nickname to the stored name through the room's chat
 * controller.
 */
package com.netease.yunxin.kit.roomkit.impl

internal class ChangeMyNameAction(
    private val roomContext: RoomContextImpl,
    private val name: String
) : () -> Unit {
    override fun invoke() {
        roomContext.chatController.updateMyChatroomNickname(name)
    }
}
