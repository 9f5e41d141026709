/*
 * Tests how the SDK handles numbered room events that arrive out of order, late or not at all.
 * Pushes are held on the server, then released reversed, or without being sent. The listener's
 * lines show whether the SDK reorders what it gets, waits for a gap to fill, or catches up from
 * the server. The server's eventBuffMillis and keptEvents settings, pushed snapshots and IM breaks
 * choose which of these paths a test takes.
 */
package com.netease.yunxin.kit.roomkit

import android.os.SystemClock
import com.netease.yunxin.kit.roomkit.RoomKitTestSupport.idleFor
import com.netease.yunxin.kit.roomkit.RoomKitTestSupport.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Room events come numbered; a member that misses some catches up from the server. */
@RunWith(RobolectricTestRunner::class)
class RoomSequenceTest {
    private val server = RoomKitTestSupport.start()

    @After
    fun stop() = RoomKitTestSupport.stop(server)

    /** Puts room properties as bob while alice's pushes of [room] are held, then releases them. */
    private fun missed(room: String, vararg values: Pair<String, String>, deliver: Boolean = false, reversed: Boolean = false) {
        // While held, bob's puts queue up for alice. reversed sends them out of order, and deliver
        // = false releases them without sending them.
        server.holdEventsFor("alice", room)
        values.forEach { (k, v) -> server.http("PUT", "rooms/$room/properties/$k", mapOf("value" to v)) }
        server.releaseEventsFor("alice", room, deliver, reversed)
    }

    private fun put(room: String, key: String, value: String) =
        server.http("PUT", "rooms/$room/properties/$key", mapOf("value" to value))

    @Test
    fun gapsAreBufferedThenFilledOrFetchedAndStaleEventsDropped() {
        // The timing check below relies on this 1000 ms setting.
        server.eventBuffMillis = 1000
        val (_, heard) = server.enter("s1")
        // The two events arrive reversed, yet the lines come out in order: a, then b.
        missed("s1", "a" to "1", "b" to "2", deliver = true, reversed = true)
        idleNow { heard.lines.size == 2 }
        assertEquals(listOf("room {a=1}", "room {b=2}"), heard.lines)

        // c is missed and d is pushed. Both lines appear only after at least 1000 ms of looper
        // time.
        missed("s1", "c" to "3")
        put("s1", "d", "4")
        val gapAt = SystemClock.uptimeMillis()
        idleUntil { heard.lines.size == 4 }
        assertTrue(SystemClock.uptimeMillis() - gapAt >= 1000)
        // With keptEvents at 0, the next miss is caught up as one change carrying both e and f.
        server.keptEvents = 0
        missed("s1", "e" to "5")
        put("s1", "f", "6")
        idleUntil { heard.lines.size == 5 }
        // A further 300 ms of looper time shows that no extra line follows.
        idleFor(300)
        assertEquals(listOf("room {c=3}", "room {d=4}", "room {e=5, f=6}"), heard.lines.drop(2))
    }

    @Test
    fun aPushedSnapshotReplacesTheStateAndEndsTheRoomWithoutMe() {
        val (context, heard) = server.enter("s2", "member", "host")
        // Bob's rename and property put are held and never sent. The pushed snapshot alone must
        // bring both into alice's state.
        server.holdEventsFor("alice", "s2")
        server.http("POST", "rooms/s2/members/bob", mapOf("userName" to "Bobby"))
        put("s2", "k", "v")
        server.releaseEventsFor("alice", "s2", deliver = false)
        server.pushSnapshot("s2", "alice")
        idleUntil { context.roomProperties["k"] == "v" }
        assertEquals("Bobby", context.getMember("bob")!!.name)

        server.holdEventsFor("alice", "s2")
        // Alice's removal reaches her only through a snapshot that lacks her, and it ends her room
        // with KICK_OUT.
        server.http("DELETE", "rooms/s2/members/alice")
        server.releaseEventsFor("alice", "s2", deliver = false)
        server.pushSnapshot("s2", "alice")
        idleUntil { heard.last == "ended KICK_OUT" }
    }

    @Test
    fun aFetchAnsweredWith1004Or1021EndsTheRoom() {
        val (_, closed) = server.enter("s3")
        val (_, kicked) = server.enter("s3b", "member", "host")
        // Each room misses its last event: s3 is ended on the server, and alice is removed from
        // s3b.
        server.holdEventsFor("alice", "s3")
        server.holdEventsFor("alice", "s3b")
        server.endRoomByBackend("s3")
        server.http("DELETE", "rooms/s3b/members/alice")
        server.releaseEventsFor("alice", "s3", deliver = false)
        server.releaseEventsFor("alice", "s3b", deliver = false)
        idleFor(1100)
        // The IM break comes after 1.1 s of looper time. Each room must then end exactly once,
        // each with its own reason.
        server.breakIm("alice")
        val ended = { heard: Heard -> heard.lines.filter { it.startsWith("ended") } }
        idleUntil { ended(closed).isNotEmpty() && ended(kicked).isNotEmpty() }
        assertEquals(listOf("ended CLOSE_BY_MEMBER"), ended(closed))
        assertEquals(listOf("ended KICK_OUT"), ended(kicked))
    }
}
