package com.netease.yunxin.kit.roomkit.impl.rtc

import com.netease.yunxin.kit.roomkit.api.NERoomListener

/**
 * Launch callback invocation for [NERoomListener.onRtcRecvSEIMsg].
 *
 * This class is responsible for converting RTC UID to user UUID.
 */
internal class RtcRecvSeiMsgAction(
    private val rtcController: RtcControllerImpl,
    private val userID: Long,
    private val msg: String
) : (NERoomListener) -> Unit {
  /**
   * The member lookup happens at invoke time; if userID maps to no member or no userUuid, the
   * listener is skipped.
   */
  override fun invoke(listener: NERoomListener) {
    rtcController.roomData.rtcId2members[userID.toString()]?.userUuid?.let {
      listener.onRtcRecvSEIMsg(it, msg)
    }
  }
}
