/*
 * Runs after the video sub stream has been added and starts screen capture on the RTC engine. It
 * passes the stored config, the projection result intent and the projection callback. A result of
 * 0 reports success to the callback. Any other code is reported as an error.
 */
package com.netease.yunxin.kit.roomkit.impl.rtc

import android.content.Intent
import android.media.projection.MediaProjection
import com.netease.lava.nertc.sdk.video.NERtcScreenConfig
import com.netease.yunxin.kit.roomkit.api.NECallback
import com.netease.yunxin.kit.roomkit.impl.CallbackExt
import com.netease.yunxin.kit.roomkit.impl.utils.RoomLog

internal class StartScreenShareAction(
  private val controller: RtcControllerImpl,
  private val neRtcScreenConfig: NERtcScreenConfig,
  private val screenShareResultData: Intent,
  private val mediaProjectionCallback: MediaProjection.Callback,
  private val callback: NECallback<Unit>?,
): () -> Unit {

  override fun invoke() {
    RoomLog.i("RtcControllerImpl", "add video sub stream success")
    val result = controller.rtcRepository.startScreenCapture(
      neRtcScreenConfig,
      screenShareResultData,
      mediaProjectionCallback
    )
    RoomLog.i("RtcControllerImpl", "startScreenCaptureInner: config=$neRtcScreenConfig, result=$result")
    if (result == 0){
      callback?.let { CallbackExt.successWith(it, Unit) }
    } else {
      callback?.let {
        CallbackExt.onResult(it, result, "engine start screen share error")
      }
      // Capture is stopped on every non-zero result, after the error report, even when no callback
      // exists.
      controller.rtcRepository.stopScreenCapture()
    }
  }
}
