package com.netease.yunxin.kit.roomkit.api.service

/**
 * Options of NERoomService.previewRoom.
 */
class NEPreviewRoomOptions
