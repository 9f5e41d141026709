/*
 * Wraps the engine's screen capture stop as a no-argument callback.
 */
package com.netease.yunxin.kit.roomkit.impl.rtc

internal class StopScreenCaptureAction(private val controller: RtcControllerImpl): () -> Unit {
  override fun invoke() {
    controller.rtcRepository.stopScreenCapture()
  }
}
