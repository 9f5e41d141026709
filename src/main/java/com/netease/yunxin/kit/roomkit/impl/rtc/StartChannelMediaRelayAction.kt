/*
 * Runs with an RTC token and starts relaying this room's media, using that token, the room id and
 * the local RTC uid. A start result of 0 succeeds. Result 30110 leads to an update of the relay
 * with an identical configuration. Any other code, or a failed update, is reported to the callback
 * and returns early.
 */
package com.netease.yunxin.kit.roomkit.impl.rtc

import com.netease.yunxin.kit.roomkit.api.NECallback
import com.netease.yunxin.kit.roomkit.impl.CallbackExt
import com.netease.yunxin.kit.roomkit.impl.utils.RoomLog

internal class StartChannelMediaRelayAction(
  private val controller: RtcControllerImpl,
  private val callback: NECallback<Unit>?
) : (String) -> Unit {
  override fun invoke(rtcToken: String) {
    // rtcUid must already be set here; otherwise the !! throws a NullPointerException.
    val result = controller.rtcRepository.startChannelMediaRelay(
      controller.ChannelMediaRelayConfiguration(
        rtcToken,
        controller.roomUuid,
        controller.rtcUid!!.toLong()
      )
    )
    if (result == 0) {
      // start channel success
      RoomLog.i("RtcControllerImpl", "startChannelMediaRelay success")
    } else when (result) {
      30110 -> {
        RoomLog.i("RtcControllerImpl", "startChannelMediaRelay failed now go to updateChannelMediaRelay")
        // updateChannelRequest
        val updateResult = controller.rtcRepository.updateChannelMediaRelay(
          controller.ChannelMediaRelayConfiguration(
            rtcToken,
            controller.roomUuid,
            controller.rtcUid!!.toLong()
          )
        )
        if (updateResult == 0) {
          RoomLog.i("RtcControllerImpl", "updateChannelMediaRelay success")
        } else {
          RoomLog.e("RtcControllerImpl", "updateChannelMediaRelay failed,result=$updateResult")
          if (null != callback) {
            CallbackExt.onResult(
              callback,
              updateResult,
              "startChannelMediaRelay and updateChannelMediaRelay failed,code:$updateResult"
            )
          }
          // Returning here skips the success call below, so the callback receives exactly one
          // result.
          return
        }
      }
      else -> {
        RoomLog.e("RtcControllerImpl", "startChannelMediaRelay failed,result=$result")
        if (null != callback) {
          CallbackExt.onResult(callback, result, "startChannelMediaRelay failed,code:$result")
        }
        return
      }
    }
    // Reached only after a direct start success or after 30110 followed by an update result of 0.
    callback?.let { CallbackExt.successWith(it, Unit) }
  }
}
