/*
 * Wraps an audio effect ID so each listener it is applied to receives onAudioEffectFinished with
 * that ID.
 */
package com.netease.yunxin.kit.roomkit.impl.rtc

import com.netease.yunxin.kit.roomkit.api.NERoomListener

/** Launch callback invocation for [NERoomListener.onAudioEffectFinished]. */
internal class RtcAudioEffectFinishedAction(private val effectId: Int) : (NERoomListener) -> Unit {
  override fun invoke(listener: NERoomListener) {
    listener.onAudioEffectFinished(effectId)
  }
}
