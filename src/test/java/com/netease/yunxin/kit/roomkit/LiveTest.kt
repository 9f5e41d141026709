/*
 * Runs the live controller against a local test server. One test has the host start the stream and
 * leave, then a second joiner updates and stops it while the room's live state follows the
 * server's pushes. The other test checks that stopping when not live and starting twice both fail.
 */
package com.netease.yunxin.kit.roomkit

import com.netease.yunxin.kit.roomkit.RoomKitTestSupport.await
import com.netease.yunxin.kit.roomkit.RoomKitTestSupport.createAndJoin
import com.netease.yunxin.kit.roomkit.RoomKitTestSupport.idleUntil
import com.netease.yunxin.kit.roomkit.RoomKitTestSupport.join
import com.netease.yunxin.kit.roomkit.api.NERoomContext
import com.netease.yunxin.kit.roomkit.api.NERoomListener
import com.netease.yunxin.kit.roomkit.api.NERoomLiveLayout
import com.netease.yunxin.kit.roomkit.api.NERoomLiveRequest
import com.netease.yunxin.kit.roomkit.api.NERoomLiveState
import com.netease.yunxin.kit.roomkit.impl.RoomContextImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The host runs the room's live stream; the room's live state follows the server's pushes. */
@RunWith(RobolectricTestRunner::class)
class LiveTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh server, which stop()
     * shuts down.
     */
    private val server = RoomKitTestSupport.start()

    @After
    fun stop() = RoomKitTestSupport.stop(server)

    private fun request(title: String) = NERoomLiveRequest(title, NERoomLiveLayout.GALLERY, "pw", listOf("alice"))

    /**
     * Reads the internal live state; the cast fails for any context other than RoomContextImpl.
     */
    private val NERoomContext.live get() = (this as RoomContextImpl).roomData.liveState

    @Test
    fun hostStartsUpdatesAndStopsTheLiveStream() {
        val first = createAndJoin("r1")
        assertEquals(0, await<Unit> { first.liveController.startLive(request("t1"), it) }.code)
        // Waits for the pushed STARTED before leaving, so the joiner below finds the room already
        // live.
        idleUntil { first.live?.state == NERoomLiveState.STARTED }
        assertEquals(0, await<Unit> { first.leaveRoom(it) }.code)

        // Joined while live: the password comes with the join; the pushes leave it out.
        val room = join("r1").data!!
        val heard = mutableListOf<NERoomLiveState>()
        room.addRoomListener(object : NERoomListener {
            override fun onRoomLiveStateChanged(state: NERoomLiveState) {
                heard += state
            }
        })
        assertEquals("pw", room.live?.password)
        assertEquals(0, await<Unit> { room.liveController.updateLive(request("t2"), it) }.code)
        idleUntil { room.live?.title == "t2" }
        assertEquals("pw", room.live?.password)
        assertEquals(0, await<Unit> { room.liveController.stopLive(it) }.code)
        // Exactly one event is expected: the update changes the title but not the state, and the
        // listener was added after STARTED.
        idleUntil { heard == listOf(NERoomLiveState.ENDED) }
        // After ENDED, the password, title and members stay as they were last set.
        assertEquals(listOf("pw", "t2", listOf("alice")), room.live!!.run { listOf(password, title, userUuidList) })
    }

    @Test
    fun startingTwiceOrStoppingWhenNotLiveIsRefused() {
        val live = createAndJoin("r1").liveController
        assertNotEquals(0, await<Unit> { live.stopLive(it) }.code)
        assertEquals(0, await<Unit> { live.startLive(request("t1"), it) }.code)
        // The first start succeeded, so this second start is refused while the stream is live.
        assertNotEquals(0, await<Unit> { live.startLive(request("t1"), it) }.code)
    }
}
