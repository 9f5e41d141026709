/*
 * Carries the new audio output device and reports it through onRtcAudioOutputDeviceChanged when
 * invoked with a listener; every listener gets the same held device object.
 */
package com.netease.yunxin.kit.roomkit.impl.rtc

import com.netease.yunxin.kit.roomkit.api.NERoomListener
import com.netease.yunxin.kit.roomkit.api.model.NEAudioOutputDevice

/** Launch callback invocation for [NERoomListener.onRtcAudioOutputDeviceChanged]. */
internal class RtcAudioOutputDeviceChangedAction(private val device: NEAudioOutputDevice) :
    (NERoomListener) -> Unit {
    override fun invoke(listener: NERoomListener) {
        listener.onRtcAudioOutputDeviceChanged(device)
    }
}
