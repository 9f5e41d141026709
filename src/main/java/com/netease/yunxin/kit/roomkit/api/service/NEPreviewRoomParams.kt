package com.netease.yunxin.kit.roomkit.api.service

/**
 * Parameters of NERoomService.previewRoom.
 */
class NEPreviewRoomParams
