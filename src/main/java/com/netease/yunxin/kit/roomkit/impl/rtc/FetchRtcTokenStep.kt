/*
 * Resolves the RTC token: a non-empty one-shot token on the local member is returned as-is,
 * otherwise the server is asked and that request is recorded on the event as a "fetch_token" step.
 */
package com.netease.yunxin.kit.roomkit.impl.rtc

import com.netease.yunxin.kit.corekit.report.IntervalEvent
import com.netease.yunxin.kit.roomkit.impl.model.NEResult

/** Fetch RTC token for the room, reusing the local member's one-shot token if present. */
internal class FetchRtcTokenStep(
    private val rtcController: RtcControllerImpl,
    private val event: IntervalEvent,
) {

    suspend operator fun invoke(): NEResult<String> {
        val token = rtcController.roomData.localMember.oneshotRtcToken
        // Both null and empty tokens trigger the server request.
        return if (token.isNullOrEmpty()) {
            event.beginStep("fetch_token")
            rtcController.retrofitRtcService.joinRtcChannel(rtcController.roomUuid).also {
                event.currentStep()?.setResult(it.code, it.msg, it.requestId, it.costMillis)
            }
        } else {
            // No step is recorded on the event for a reused token.
            NEResult(code = 0, data = token)
        }
    }
}
