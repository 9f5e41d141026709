package com.netease.yunxin.kit.roomkit.api

/**
 * The room's whiteboard, available through NERoomContext.whiteboardController.
 */
interface NERoomWhiteboardController
