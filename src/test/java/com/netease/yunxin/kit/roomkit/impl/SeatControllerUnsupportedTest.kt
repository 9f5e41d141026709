/*
 * Checks that a seat controller built for a room whose seat property has init = false reports
 * itself unsupported. It must answer each call with code -1 and forward none of the seat events in
 * its event flow. The flow holds one decoded type-100 event. The controller gets a scope on
 * Dispatchers.Main, so the test idles Robolectric's main looper to run any collection and
 * callbacks before asserting.
 */
package com.netease.yunxin.kit.roomkit.impl

import android.os.Looper
import com.netease.yunxin.kit.roomkit.api.NECallback
import com.netease.yunxin.kit.roomkit.api.service.NESeatEventListener
import com.netease.yunxin.kit.roomkit.impl.model.RoomEvent
import com.netease.yunxin.kit.roomkit.impl.model.RoomSeatProperty
import com.netease.yunxin.kit.roomkit.impl.repository.GsonBuilder
import com.netease.yunxin.kit.roomkit.impl.repository.RepositoryCenter
import com.netease.yunxin.kit.roomkit.impl.repository.SeatRepository
import com.netease.yunxin.kit.roomkit.impl.seat.SeatControllerImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SeatControllerUnsupportedTest {

    @Test
    fun roomWithoutSeatsRefusesCallsAndDeliversNoEvent() {
        // A fixed app key and an empty authorization map are enough to build the SeatRepository
        // passed to the controller.
        val provider = object : AuthorizationProvider {
            override val appKey = "key"
            override val authorization = emptyMap<String, String>()
        }
        // A type-100 event for seat 1. If the controller forwarded it, the listener's
        // seatRequestSubmittedAction would add 1 to heard.
        val seatEvent = GsonBuilder.gson.fromJson(
            """{"type":100,"roomUuid":"r1","data":{"seatUser":{"seatIndex":1,"userUuid":"u2","uuid":"r1"}}}""",
            RoomEvent::class.java
        )
        // init = false alongside seatCount = 4 shows that a nonzero seat count alone does not make
        // seats supported.
        val controller = SeatControllerImpl(
            "r1", RoomSeatProperty(init = false, seatCount = 4), null, CoroutineScope(Dispatchers.Main),
            RepositoryCenter.ofRepo(SeatRepository::class.java, provider), flowOf(seatEvent)
        )
        val heard = mutableListOf<Int>()
        controller.addSeatListener(object : NESeatEventListener {
            override fun seatRequestSubmittedAction(seatIndex: Int, user: String) {
                heard += seatIndex
            }
        })
        val codes = mutableListOf<Int>()
        // A local generic helper gives each call a callback that records only the result code.
        // Data and message are ignored.
        fun <T> callback() = NECallback<T> { code, _, _ -> codes += code }
        controller.getSeatInfo(callback())
        controller.submitSeatRequest(1, true, callback())
        controller.kickSeat("u2", callback())
        // Running the queued main-looper work lets the flow collection and any posted callbacks
        // finish before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(controller.isSupported())
        // One -1 per call. A missing callback would leave the list shorter than three.
        assertEquals(listOf(-1, -1, -1), codes)
        // An empty list shows the type-100 event reached no listener.
        assertEquals(emptyList<Int>(), heard)
    }
}
