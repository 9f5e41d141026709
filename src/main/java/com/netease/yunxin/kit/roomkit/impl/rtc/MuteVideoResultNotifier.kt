/*
 * Reports a successful video mute to the caller's callback with code 0, and does nothing when no
 * callback was given.
 */
package com.netease.yunxin.kit.roomkit.impl.rtc

import com.netease.yunxin.kit.roomkit.api.NECallback
import com.netease.yunxin.kit.roomkit.impl.CallbackExt

internal class MuteVideoResultNotifier(private val callback: NECallback<Unit>?) {
  fun run() {
    if (null != callback) {
      CallbackExt.onResult(callback, 0)
    }
  }
}
