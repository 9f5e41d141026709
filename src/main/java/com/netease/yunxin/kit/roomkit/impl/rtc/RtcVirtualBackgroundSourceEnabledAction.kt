/*
 * Captures whether the virtual background source is enabled, along with a reason code, and passes
 * both unchanged to a listener's onRtcVirtualBackgroundSourceEnabled.
 */
package com.netease.yunxin.kit.roomkit.impl.rtc

import com.netease.yunxin.kit.roomkit.api.NERoomListener

/** Launch callback invocation for [NERoomListener.onRtcVirtualBackgroundSourceEnabled]. */
internal class RtcVirtualBackgroundSourceEnabledAction(private val enabled: Boolean, private val reason: Int) : (NERoomListener) -> Unit {
  override fun invoke(listener: NERoomListener) {
    listener.onRtcVirtualBackgroundSourceEnabled(enabled, reason)
  }
}
