package com.netease.yunxin.kit.roomkit.api

/**
 * Listener of a preview context, added through NEPreviewRoomContext.addPreviewRoomListener.
 */
interface NEPreviewRoomListener
