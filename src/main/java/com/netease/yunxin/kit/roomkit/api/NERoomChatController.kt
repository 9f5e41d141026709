package com.netease.yunxin.kit.roomkit.api

/**
 * The room's chatroom, available through NERoomContext.chatController.
 */
interface NERoomChatController
