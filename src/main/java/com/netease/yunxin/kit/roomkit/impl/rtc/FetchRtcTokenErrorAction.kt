package com.netease.yunxin.kit.roomkit.impl.rtc

import com.netease.yunxin.kit.roomkit.impl.CallbackExt
import com.netease.yunxin.kit.roomkit.impl.IntervalEventCallback
import com.netease.yunxin.kit.roomkit.impl.utils.RoomLog

/** Invoke callback with error code and message if fetch RTC token fails. */
internal class FetchRtcTokenErrorAction(private val eventCallback: IntervalEventCallback<Unit>) :
    (Int, String?) -> Unit {
  override fun invoke(code: Int, msg: String?) {
    RoomLog.e("RtcControllerImpl", "Fetch rtc token error: code=$code, msg=$msg")
    // The raw code and possibly null msg go to the callback unchanged; nothing is retried here.
    CallbackExt.onResult(eventCallback, code, msg)
  }
}
