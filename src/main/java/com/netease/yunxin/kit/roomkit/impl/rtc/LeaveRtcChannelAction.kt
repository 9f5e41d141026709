/*
 * Wraps the controller's local RTC channel leave as a no-argument callback.
 */
package com.netease.yunxin.kit.roomkit.impl.rtc

internal class LeaveRtcChannelAction(private val controller: RtcControllerImpl): () -> Unit {
  override fun invoke() {
    controller.leaveLocalRtcChannel()
  }
}
