/*
 * Covers NERoomService itself: creating a room, joining as host or observer, cancelling joins,
 * dropping a context once its room ends, and joining with another app's credentials. Each test
 * creates its own room id through the SDK as alice, while bob joins straight through the server
 * over HTTP. The checks read the returned NERoomContext: its name, properties, and local and
 * remote members.
 */
package com.netease.yunxin.kit.roomkit

import com.netease.yunxin.kit.roomkit.RoomKitTestSupport.createAndJoin
import com.netease.yunxin.kit.roomkit.RoomKitTestSupport.createRoom
import com.netease.yunxin.kit.roomkit.RoomKitTestSupport.idleFor
import com.netease.yunxin.kit.roomkit.RoomKitTestSupport.idleUntil
import com.netease.yunxin.kit.roomkit.RoomKitTestSupport.join
import com.netease.yunxin.kit.roomkit.RoomKitTestSupport.roomService
import com.netease.yunxin.kit.roomkit.api.NERoomEndReason
import com.netease.yunxin.kit.roomkit.api.NERoomListener
import com.netease.yunxin.kit.roomkit.api.service.NECrossAppAuthorization
import com.netease.yunxin.kit.roomkit.api.service.NEJoinRoomOptions
import com.netease.yunxin.kit.roomkit.api.service.NEJoinRoomParams
import com.netease.yunxin.kit.roomkit.stub.server.RoomServerStandIn
import com.netease.yunxin.kit.roomkit.stub.server.RoomServerStandIn.Companion.OBSERVER
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoomServiceTest {
    /**
     * JUnit builds a new instance per test, so each test gets a fresh server, SDK and alice login.
     */
    private val server = RoomKitTestSupport.start()

    @After
    fun stop() = RoomKitTestSupport.stop(server)

    /**
     * Returns the raw server answer without checking its code.
     */
    private fun bobJoins(roomUuid: String, role: String = "member") = server.call(
        "POST", "rooms/$roomUuid/join/v2", "bob", mapOf("userName" to "Bob", "role" to role)
    )

    @Test
    fun createRoomRefusesATakenId() {
        assertEquals(0, createRoom("r1").code)
        // A second create with the same id answers 1002 instead of 0.
        assertEquals(1002, createRoom("r1").code)
    }

    @Test
    fun joinRoomGivesMembersAndProperties() {
        assertEquals(0, createRoom("r2").code)
        bobJoins("r2")
        val context = join("r2").data!!
        assertEquals("room r2", context.roomName)
        // topic=kotlin comes from the initial properties that createRoom always sets.
        assertEquals("kotlin", context.roomProperties["topic"])
        assertEquals("host", context.localMember.role.name)
        // Bob joined before alice, so he is the only remote member.
        assertEquals(listOf("bob"), context.remoteMembers.map { it.uuid })
        assertEquals("Bob", context.getMember("bob")!!.name)
    }

    @Test
    fun joinRoomAsObserver() {
        assertEquals(0, createRoom("r3").code)
        bobJoins("r3", "host")
        // An observer still sees the host, bob, among the remote members.
        val context = join("r3", OBSERVER).data!!
        assertEquals(OBSERVER, context.localMember.role.name)
        assertEquals(listOf("bob"), context.remoteMembers.map { it.uuid })
    }

    @Test
    fun cancelJoinRoomAndASecondJoinWaitingForTheFirst() {
        assertEquals(0, createRoom("r4").code)
        val answers = mutableListOf<String>()
        val params = NEJoinRoomParams("r4", "Alice", "host")
        // The join is cancelled straight after it starts. Its callback must never run, and no
        // context is kept.
        roomService.joinRoom(params, NEJoinRoomOptions()) { code, _, _ -> answers += "cancelled $code" }
        assertEquals(0, roomService.cancelJoinRoom("r4"))
        idleFor(300)
        assertEquals(emptyList<String>(), answers)
        assertNull(roomService.getRoomContext("r4"))

        // the second join waits for the first, and can still be cancelled when the first answers
        roomService.joinRoom(params, NEJoinRoomOptions()) { code, _, _ ->
            answers += "first $code"
            // Cancelling inside the first join's callback, while the second join is still waiting,
            // means only "first 0" is ever heard.
            roomService.cancelJoinRoom("r4")
        }
        roomService.joinRoom(params, NEJoinRoomOptions()) { code, _, _ -> answers += "second $code" }
        idleUntil { answers.isNotEmpty() }
        // Extra looper time shows that the second callback does not arrive late.
        idleFor(300)
        assertEquals(listOf("first 0"), answers)
    }

    @Test
    fun roomContextIsDroppedWhenTheRoomEnds() {
        val context = createAndJoin("r5")
        assertSame(context, roomService.getRoomContext("r5"))
        var ended: NERoomEndReason? = null
        context.addRoomListener(object : NERoomListener {
            override fun onRoomEnded(reason: NERoomEndReason) {
                ended = reason
            }
        })
        // Once the listener hears CLOSE_BY_BACKEND, the service must no longer return the context.
        server.endRoomByBackend("r5")
        idleUntil { ended != null }
        assertEquals(NERoomEndReason.CLOSE_BY_BACKEND, ended)
        assertNull(roomService.getRoomContext("r5"))
    }

    @Test
    fun crossAppJoinUsesItsOwnAuthorization() {
        assertEquals(0, createRoom("r6").code)
        // Carol is logged in to other-app on the server before the join that uses that app's
        // authorization.
        server.call("POST", "im/login", "carol", appKey = "other-app")
        val params = NEJoinRoomParams(
            "r6", "Carol", "member", crossAppAuthorization = NECrossAppAuthorization("other-app", "carol", "token-carol")
        )
        val context = RoomKitTestSupport.await { roomService.joinRoom(params, NEJoinRoomOptions(), it) }.data!!
        // The local member is carol, taken from the authorization, not the logged-in alice.
        assertEquals("carol", context.localMember.uuid)
    }
}
