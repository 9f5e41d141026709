/*
 * Failure callback for adding the video sub stream before screen sharing. It logs the code and
 * message, then passes the same code with a composed message to the caller's callback, if any.
 */
package com.netease.yunxin.kit.roomkit.impl.rtc

import com.netease.yunxin.kit.roomkit.api.NECallback
import com.netease.yunxin.kit.roomkit.impl.CallbackExt
import com.netease.yunxin.kit.roomkit.impl.utils.RoomLog

internal class StartScreenShareFailure(private val callback: NECallback<Unit>?) :
  (Int, String?) -> Unit {

  override fun invoke(code: Int, msg: String?) {
    RoomLog.e("RtcControllerImpl", "add video sub stream error: code=$code, msg=$msg")
    callback?.let {
      CallbackExt.onResult(it, code, "add video sub stream error: code=$code, msg=$msg")
    }
  }
}
