/*
 * Captures an effect ID and a millisecond timestamp, both Long, and forwards them unchanged to
 * each listener's onAudioEffectTimestampUpdate when invoked.
 */
package com.netease.yunxin.kit.roomkit.impl.rtc

import com.netease.yunxin.kit.roomkit.api.NERoomListener

/** Launch callback invocation for [NERoomListener.onAudioEffectTimestampUpdate]. */
internal class RtcAudioEffectTimestampUpdateAction(
    private val effectId: Long,
    private val timeStampMs: Long
) : (NERoomListener) -> Unit {
  override fun invoke(listener: NERoomListener) {
    listener.onAudioEffectTimestampUpdate(effectId, timeStampMs)
  }
}
