/*
 * Holds per-member volume entries and a total volume and forwards both to a listener's
 * onRtcRemoteAudioVolumeIndication; every listener it is invoked with receives the same list
 * instance.
 */
package com.netease.yunxin.kit.roomkit.impl.rtc

import com.netease.yunxin.kit.roomkit.api.NERoomListener
import com.netease.yunxin.kit.roomkit.api.model.NEMemberVolumeInfo

/** Launch callback invocation for [NERoomListener.onRtcRemoteAudioVolumeIndication]. */
internal class RtcRemoteAudioVolumeIndicationAction(
    private val memberVolumeInfoList: List<NEMemberVolumeInfo>,
    private val totalVolume: Int
) : (NERoomListener) -> Unit {
  override fun invoke(listener: NERoomListener) {
    listener.onRtcRemoteAudioVolumeIndication(memberVolumeInfoList, totalVolume)
  }
}
