/*
 * Captures the local volume and the vadFlag value and hands both, unchanged, to a listener's
 * onRtcLocalAudioVolumeIndication each time it is invoked.
 */
package com.netease.yunxin.kit.roomkit.impl.rtc

import com.netease.yunxin.kit.roomkit.api.NERoomListener

/** Launch callback invocation for [NERoomListener.onRtcLocalAudioVolumeIndication]. */
internal class RtcLocalAudioVolumeIndicationAction(private val volume: Int, private val vadFlag: Boolean) : (NERoomListener) -> Unit {
  override fun invoke(listener: NERoomListener) {
    listener.onRtcLocalAudioVolumeIndication(volume, vadFlag)
  }
}
