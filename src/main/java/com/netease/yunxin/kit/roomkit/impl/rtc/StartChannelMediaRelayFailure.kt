/*
 * Failure callback for starting the media relay. It logs the code and message as an error and
 * forwards both unchanged to the caller's callback, if one was given.
 */
package com.netease.yunxin.kit.roomkit.impl.rtc

import com.netease.yunxin.kit.roomkit.api.NECallback
import com.netease.yunxin.kit.roomkit.impl.CallbackExt
import com.netease.yunxin.kit.roomkit.impl.utils.RoomLog

internal class StartChannelMediaRelayFailure(private val callback: NECallback<Unit>?) :
  (Int, String?) -> Unit {

  override fun invoke(code: Int, msg: String?) {
    RoomLog.e("RtcControllerImpl", "startChannelMediaRelay failed, code:$code,msg:$msg")
    if (null != callback) {
      CallbackExt.onResult(callback, code, msg)
    }
  }
}
