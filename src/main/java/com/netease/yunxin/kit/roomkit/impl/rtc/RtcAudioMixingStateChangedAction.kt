/*
 * Holds a mixing-state reason code and passes it unchanged to onAudioMixingStateChanged on
 * whichever listener the action is invoked with.
 */
package com.netease.yunxin.kit.roomkit.impl.rtc

import com.netease.yunxin.kit.roomkit.api.NERoomListener

/** Launch callback invocation for [NERoomListener.onAudioMixingStateChanged]. */
internal class RtcAudioMixingStateChangedAction(private val reason: Int) : (NERoomListener) -> Unit {
  override fun invoke(listener: NERoomListener) {
    listener.onAudioMixingStateChanged(reason)
  }
}
