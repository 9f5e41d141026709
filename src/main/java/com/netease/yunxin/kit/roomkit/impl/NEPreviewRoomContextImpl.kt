/*
 * Holds a preview session's parameters, options and optional server configuration, and builds a
 * preview controller from them on first use; listeners are added and removed on one registry that
 * the controller also receives.
 */
package com.netease.yunxin.kit.roomkit.impl

import com.netease.yunxin.kit.common.utils.ListenerRegistry
import com.netease.yunxin.kit.roomkit.api.NEPreviewRoomContext
import com.netease.yunxin.kit.roomkit.api.NEPreviewRoomListener
import com.netease.yunxin.kit.roomkit.api.model.NEServerConfig
import com.netease.yunxin.kit.roomkit.api.service.NEPreviewRoomOptions
import com.netease.yunxin.kit.roomkit.api.service.NEPreviewRoomParams
import com.netease.yunxin.kit.roomkit.impl.rtc.PreviewControllerImpl

class NEPreviewRoomContextImpl(
  private val params: NEPreviewRoomParams,
  private val options: NEPreviewRoomOptions,
  private val serverConfig: NEServerConfig?
) : NEPreviewRoomContext {

  /**
   * One registry per context; the controller gets this same instance, not a copy.
   */
  private val previewRoomListenerRegistry = ListenerRegistry<NEPreviewRoomListener>()

  // Created once on first access and shared afterwards
  override val previewController: PreviewControllerImpl by lazy {
    // When serverConfig is null, the controller receives a null RTC server config.
    PreviewControllerImpl(params, options, serverConfig?.rtcServerConfig, previewRoomListenerRegistry)
  }

  override fun addPreviewRoomListener(listener: NEPreviewRoomListener) {
    previewRoomListenerRegistry.addListener(listener)
  }

  /**
   * Removes from the same registry the controller holds.
   */
  override fun removePreviewRoomListener(listener: NEPreviewRoomListener) {
    previewRoomListenerRegistry.removeListener(listener)
  }
}
