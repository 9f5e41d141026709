/*
 * Takes a fetched RTC token, disables local audio and video, and then joins the room's channel
 * under a "join_channel" step on the event. A zero result stores the callback on the controller,
 * and any other result is reported through the callback right away.
 */
package com.netease.yunxin.kit.roomkit.impl.rtc

import com.netease.yunxin.kit.corekit.report.IntervalEvent
import com.netease.yunxin.kit.roomkit.impl.CallbackExt
import com.netease.yunxin.kit.roomkit.impl.IntervalEventCallback
import com.netease.yunxin.kit.roomkit.impl.utils.RoomLog

/**
 * Join channel with the fetched RTC token.
 *
 * Store the [eventCallback] into [RtcControllerImpl.joinRtcChannelCallback] if join channel
 * successfully.
 */
internal class JoinChannelWithTokenAction(
    private val rtcController: RtcControllerImpl,
    private val event: IntervalEvent,
    private val eventCallback: IntervalEventCallback<Unit>
) : (String) -> Unit {
  override fun invoke(rtcToken: String) {
    // Disable local audio/video before joining the channel.
    rtcController.disableLocalAudio()
    rtcController.disableLocalVideo()
    event.beginStep("join_channel")
    // rtcUid must already be set; the !! throws if it is null.
    val joinChannelResult =
        rtcController.rtcRepository.joinChannel(
            rtcToken,
            rtcController.roomUuid,
            rtcController.rtcUid!!.toLong(),
        )
    if (joinChannelResult == 0) {
      RoomLog.i("RtcControllerImpl", "Join channel success")
      // The callback is not invoked here; it is kept on the controller instead.
      rtcController.joinRtcChannelCallback = eventCallback
    } else {
      RoomLog.e("RtcControllerImpl", "Join channel error: result=$joinChannelResult")
      CallbackExt.onResult(eventCallback, joinChannelResult, "Join channel error")
    }
  }
}
