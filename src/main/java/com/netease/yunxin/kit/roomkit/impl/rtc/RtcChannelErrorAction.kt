/*
 * Stores an RTC channel error code and delivers it unchanged to a listener's onRtcChannelError
 * when invoked.
 */
package com.netease.yunxin.kit.roomkit.impl.rtc

import com.netease.yunxin.kit.roomkit.api.NERoomListener

/** Launch callback invocation for [NERoomListener.onRtcChannelError]. */
internal class RtcChannelErrorAction(private val code: Int) : (NERoomListener) -> Unit {
  override fun invoke(listener: NERoomListener) {
    listener.onRtcChannelError(code)
  }
}
