/*
 * Drives an NERoomContext through role changes, renaming, role hand-over, kicking, leaving,
 * ending, locking, property edits, RTC stats and loss of connection. Each result is checked three
 * ways: the callback code, the lines a Heard listener records, and the member or room state the
 * server reports. Every test enters a fresh room through enter: the server creates it through the
 * SDK, may seat bob over HTTP, and then alice joins. holdEventsFor and releaseEventsFor decide
 * when alice's pushes reach her relative to a callback's answer. idleUntil and idleNow pump the
 * main looper until the expected line appears.
 */
package com.netease.yunxin.kit.roomkit

import android.net.ConnectivityManager
import android.os.Looper
import com.netease.yunxin.kit.roomkit.RoomKitTestSupport.await
import com.netease.yunxin.kit.roomkit.RoomKitTestSupport.createRoom
import com.netease.yunxin.kit.roomkit.RoomKitTestSupport.idleFor
import com.netease.yunxin.kit.roomkit.RoomKitTestSupport.idleUntil
import com.netease.yunxin.kit.roomkit.RoomKitTestSupport.join
import com.netease.yunxin.kit.roomkit.api.NECallback
import com.netease.yunxin.kit.roomkit.api.NERoomContext
import com.netease.yunxin.kit.roomkit.api.NERoomEndReason
import com.netease.yunxin.kit.roomkit.api.NERoomListener
import com.netease.yunxin.kit.roomkit.api.NERoomMember
import com.netease.yunxin.kit.roomkit.api.NERoomRole
import com.netease.yunxin.kit.roomkit.api.NERoomRtcStatsListener
import com.netease.yunxin.kit.roomkit.api.model.NERoomConnectType
import com.netease.yunxin.kit.roomkit.api.model.NERoomRtcStats
import com.netease.yunxin.kit.roomkit.stub.server.RoomServerStandIn
import com.netease.yunxin.kit.roomkit.stub.server.RoomServerStandIn.Companion.OBSERVER
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What a room's listener hears, as short lines. */
class Heard : NERoomListener {
    /**
     * Lines are appended in arrival order, one per callback. Tests compare the whole list or look
     * at its tail.
     */
    val lines = mutableListOf<String>()
    /**
     * This is null until some callback has fired, so a check like last == "..." is simply false on
     * an empty list.
     */
    val last get() = lines.lastOrNull()

    override fun onRoomEnded(reason: NERoomEndReason) { lines += "ended $reason" }
    /**
     * Records the enum's string form alone. The connect-state test finds these lines by their
     * ending, "connect".
     */
    override fun onRoomConnectStateChanged(type: NERoomConnectType) { lines += "$type" }
    override fun onRoomLockStateChanged(isLocked: Boolean) { lines += "locked $isLocked" }
    override fun onRoomPropertiesChanged(properties: Map<String, String>) { lines += "room $properties" }
    /**
     * Only the keys are kept, so deleting topic reads "room deleted [topic]".
     */
    override fun onRoomPropertiesDeleted(properties: Map<String, String>) { lines += "room deleted ${properties.keys}" }
    /**
     * Members are reduced to their uuids, so bob leaving becomes "left [bob]".
     */
    override fun onMembersLeft(members: List<NERoomMember>) { lines += "left ${members.map { it.uuid }}" }
    override fun onMemberLeaveRtcChannel(members: List<NERoomMember>) { lines += "rtc left ${members.map { it.uuid }}" }
    override fun onMyNameChanged(name: String) { lines += "my name $name" }
    override fun onMemberNameChanged(member: NERoomMember, name: String) { lines += "name ${member.uuid} $name" }
    override fun onMemberRoleChanged(member: NERoomMember, oldRole: NERoomRole, newRole: NERoomRole) {
        // Uses role names, so bob's promotion reads "role bob member->cohost".
        lines += "role ${member.uuid} ${oldRole.name}->${newRole.name}"
    }
    override fun onMemberPropertiesChanged(member: NERoomMember, properties: Map<String, String>) {
        lines += "member ${member.uuid} $properties"
    }
    override fun onMemberPropertiesDeleted(member: NERoomMember, properties: Map<String, String>) {
        lines += "member deleted ${member.uuid} ${properties.keys}"
    }
}

/** Acts as [user] over HTTP and expects success. */
fun RoomServerStandIn.http(method: String, path: String, body: Any? = null, user: String = "bob") =
    assertEquals(0, call(method, path, user, body)["code"].asInt)

/** Creates [room] with bob in it as [bobRole], then joins it as alice in [role], listened to by a new [Heard]. */
fun RoomServerStandIn.enter(room: String, role: String = "host", bobRole: String? = "member"): Pair<NERoomContext, Heard> {
    // The room is created through the SDK as the logged-in user, so it exists before bob joins it
    // over HTTP.
    assertEquals(0, createRoom(room).code)
    // Passing null for bobRole skips bob, which leaves alice alone in the room.
    bobRole?.let { http("POST", "rooms/$room/join/v2", mapOf("userName" to "Bob", "role" to it)) }
    val heard = Heard()
    // The listener is attached only after join answers, so events from the join itself are never
    // recorded. data!! fails the test if the join returned no context.
    return join(room, role).data!!.apply { addRoomListener(heard) } to heard
}

/** Runs the main looper without moving its clock until [done]. */
fun idleNow(done: () -> Boolean) {
    // The limit is measured in wall-clock time because the looper's own clock stays put here.
    // Delayed work such as a timer is therefore never reached, and anything that shows up must
    // have come without one.
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The sleep gives work from other threads time to be posted to the looper.
        Thread.sleep(5)
    }
}

/** The device's default network goes away or comes back. */
fun network(up: Boolean) {
    // Robolectric's shadow ConnectivityManager is used, so no real network changes. !! fails if
    // there is no active network.
    val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val net = manager.activeNetwork!!
    // Calls onAvailable or onLost directly on every registered callback. If none is registered,
    // nothing happens.
    shadowOf(manager).networkCallbacks.forEach { if (up) it.onAvailable(net) else it.onLost(net) }
}

@RunWith(RobolectricTestRunner::class)
class RoomContextTest {
    /**
     * JUnit builds a new instance per test method, so each test gets a fresh server, SDK
     * initialisation and alice's login.
     */
    private val server = RoomKitTestSupport.start()

    @After
    fun stop() = RoomKitTestSupport.stop(server)

    /**
     * Passes only when the callback answers with code 0. await pumps the looper for up to 10 s
     * until it answers.
     */
    private fun ok(call: (NECallback<Unit>) -> Unit) = assertEquals(0, await(call).code)

    /**
     * Reads the role from the server's member record, not from the SDK. !! fails if the user is
     * not a member.
     */
    private fun role(room: String, user: String) = server.memberOf(room, user)!!["role"].asString

    @Test
    fun changeMemberRoleAndTheObserverSwitchBothWays() {
        // Alice joins c4 as host, and bob is a member.
        val (context, heard) = server.enter("c4")
        ok { context.changeMemberRole("bob", "cohost", it) }
        // The change is confirmed both by the pushed event reaching the listener and by the
        // server's record.
        idleUntil { heard.last == "role bob member->cohost" }
        assertEquals("cohost", role("c4", "bob"))

        // Alice joins the RTC channel first, so becoming an observer has an RTC leave to produce.
        ok { context.rtcController.joinRtcChannel(it) }
        server.holdEventsFor("alice", "c4") // the switch's own leave comes after its answer
        // With pushes held, this answers before alice's listener sees any of the change's events.
        // Releasing them then delivers them together.
        ok { context.changeMemberRole("alice", OBSERVER, it) }
        server.releaseEventsFor("alice", "c4")
        // Waits for the RTC leave and also for the server's chatroom tags to name the observer
        // role.
        idleUntil {
            heard.last == "rtc left [alice]" && server.memberOf("c4", "alice")!!["chatroomTags"].toString() == "[\"$OBSERVER\"]"
        }
        assertEquals(OBSERVER, context.localMember.role.name)

        // Switching back must restore the chatroom tag as well as the local and server roles.
        ok { context.changeMemberRole("alice", "member", it) }
        idleUntil { server.memberOf("c4", "alice")!!["chatroomTags"]?.toString() == "[\"member\"]" }
        assertEquals("member", context.localMember.role.name)
        assertEquals("member", role("c4", "alice"))
        // back as a member, the local member is still the one the room updates
        server.http("POST", "rooms/c4/join/v2", mapOf("userName" to "Carol", "role" to "host"), user = "carol")
        // Carol joins as host and then changes alice's role from outside the SDK.
        server.http("POST", "rooms/c4/members/alice", mapOf("role" to "cohost"), user = "carol")
        idleUntil { heard.last == "role alice member->cohost" }
        assertEquals("cohost", context.localMember.role.name)
        // A property bob sets must still arrive, and no end event may have been heard at any point
        // during the switches.
        server.http("PUT", "rooms/c4/properties/k", mapOf("value" to "v"))
        idleUntil { heard.last == "room {k=v}" }
        assertTrue(heard.lines.none { it.startsWith("ended") })
    }

    @Test
    fun changeMyNameReachesTheServerTheListenersAndTheChatroom() {
        val (context, heard) = server.enter("c5")
        ok { context.changeMyName("Alicia", it) }
        // The wait also covers a non-null chatroom nickname on the server before anything is
        // asserted.
        idleUntil { "name alice Alicia" in heard.lines && !server.memberOf("c5", "alice")!!["chatroomNickname"].isJsonNull }
        // Alice hears the rename both as her own name change and as a member name change.
        assertTrue("my name Alicia" in heard.lines)
        assertEquals("Alicia", context.localMember.name)
        assertEquals("Alicia", server.memberOf("c5", "alice")!!["userName"].asString)
        assertEquals("Alicia", server.memberOf("c5", "alice")!!["chatroomNickname"].asString)
    }

    @Test
    fun handOverMyRole() {
        val (context, heard) = server.enter("c6")
        ok { context.handOverMyRole("bob", it) }
        // Exactly two events are expected. The list check fixes their order: bob is promoted
        // before alice is demoted.
        idleUntil { heard.lines.size == 2 }
        assertEquals(listOf("role bob member->host", "role alice host->member"), heard.lines)
        assertEquals("member", context.localMember.role.name)
        assertEquals("host", role("c6", "bob"))
    }

    @Test
    fun kickMemberOutEndsTheKickedMembersRoomOnlyOnItsDevice() {
        val (host, hostHeard) = server.enter("c7")
        ok { host.kickMemberOut("bob", it) }
        // For the host, kicking another member shows up only as a members-left event, not as an
        // end.
        idleUntil { hostHeard.last == "left [bob]" }

        // Alice watches c7b (bob is host) while her other device joins; becoming a member here kicks that
        // device, and she hears of it once a member.
        val (context, heard) = server.enter("c7b", OBSERVER, "host")
        // Alice's second device joins c7b as a member over HTTP while her SDK context is still an
        // observer.
        server.http("POST", "rooms/c7b/join/v2", mapOf("userName" to "Alice", "role" to "member"), "alice")
        // Pushes are held across the role change, so its events reach alice only after the answer.
        server.holdEventsFor("alice", "c7b")
        ok { context.changeMemberRole("alice", "member", it) }
        server.releaseEventsFor("alice", "c7b")
        // A property push arriving shows her context is still live after the change.
        server.http("PUT", "rooms/c7b/properties/k", mapOf("value" to "v"))
        idleUntil { heard.last == "room {k=v}" }
        // Bob removes alice. Her context must end with KICK_OUT exactly once, though two of her
        // devices were in the room.
        server.http("DELETE", "rooms/c7b/members/alice")
        idleUntil { heard.last == "ended KICK_OUT" }
        assertEquals(1, heard.lines.count { it.startsWith("ended") })
    }

    @Test
    fun leaveRoom() {
        val (context, heard) = server.enter("c8")
        ok { context.leaveRoom(it) }
        // There is no wait, because leaving has already reported the end by the time its callback
        // answers.
        assertEquals("ended LEAVE_BY_SELF", heard.last)
        assertEquals(null, server.memberOf("c8", "alice"))
        // The service keeps no context for a room that was left.
        assertEquals(null, RoomKitTestSupport.roomService.getRoomContext("c8"))
    }

    @Test
    fun endRoomForcedOrNotEndsEveryMembersRoom() {
        val (context, heard) = server.enter("c9")
        // An unforced end reaches alice as CLOSE_BY_MEMBER after the answer, hence the wait.
        ok { context.endRoom(false, it) }
        idleUntil { heard.last == "ended CLOSE_BY_MEMBER" }
        // After either kind of end, the server answers bob's snapshot request with code 1004.
        assertEquals(1004, server.call("GET", "rooms/c9/snapshot", "bob")["code"].asInt)

        val (forced, forcedHeard) = server.enter("c9b")
        ok { forced.endRoom(true, it) }
        // A forced end has already been reported as LEAVE_BY_SELF when the callback answers.
        assertEquals("ended LEAVE_BY_SELF", forcedHeard.last)
        assertEquals(1004, server.call("GET", "rooms/c9b/snapshot", "bob")["code"].asInt)

        val (_, memberHeard) = server.enter("c9c", "member", "host")
        // Here alice is a plain member, and bob, the host, ends c9c over HTTP. Alice hears only
        // the end.
        server.http("DELETE", "rooms/c9c")
        idleUntil { memberHeard.last == "ended CLOSE_BY_MEMBER" }
        assertEquals(listOf("ended CLOSE_BY_MEMBER"), memberHeard.lines)
    }

    @Test
    fun lockAndUnlockTheRoom() {
        val (context, heard) = server.enter("c10")
        ok { context.lockRoom(it) }
        // isRoomLocked turns true only once the lock event is applied, which may come after the
        // answer.
        idleUntil { context.isRoomLocked }
        // While the room is locked, the server answers carol's join with code 1007.
        assertEquals(1007, server.call("POST", "rooms/c10/join/v2", "carol", mapOf("role" to "member"))["code"].asInt)
        ok { context.unlockRoom(it) }
        idleUntil { !context.isRoomLocked }
        // Only lock lines are compared, so other events heard meanwhile do not matter.
        assertEquals(listOf("locked true", "locked false"), heard.lines.filter { it.startsWith("locked") })
    }

    @Test
    fun roomAndMemberPropertiesUpdateAndDelete() {
        val (context, heard) = server.enter("c11")
        ok { context.updateRoomProperty("topic", "rooms", "bob", it) }
        ok { context.deleteRoomProperty("topic", it) }
        ok { context.updateMemberProperty("bob", "hand", "up", it) }
        ok { context.deleteMemberProperty("bob", "hand", it) }
        // pin is set with bob as the third argument, and then bob is removed. The expected lines
        // end with bob leaving, followed by pin's deletion.
        ok { context.updateRoomProperty("pin", "bob", "bob", it) }
        server.http("DELETE", "rooms/c11/members/bob")
        idleUntil { heard.last == "room deleted [pin]" }
        assertEquals(
            listOf(
                "room {topic=rooms}", "room deleted [topic]", "member bob {hand=up}", "member deleted bob [hand]",
                "room {pin=bob}", "left [bob]", "room deleted [pin]",
            ),
            heard.lines
        )
        // The local property map must agree with the events: neither key remains.
        assertTrue(context.roomProperties.keys.none { it == "topic" || it == "pin" })
    }

    @Test
    fun rtcStatsReachTheListenersUntilTheRoomEnds() {
        val (context, _) = server.enter("c13")
        val got = mutableListOf<NERoomRtcStats>()
        context.addRtcStatsListener(object : NERoomRtcStatsListener {
            override fun onRtcStats(stats: NERoomRtcStats) { got += stats }
        })
        ok { context.rtcController.joinRtcChannel(it) }
        // At least two stats reports must arrive after joining RTC, with a growing total duration.
        idleUntil { got.size >= 2 }
        assertTrue(got[1].totalDuration > got[0].totalDuration)
        ok { context.leaveRoom(it) }
        // Counted right after leaving. After 4.5 s of looper time, no new report may have arrived.
        val count = got.size
        idleFor(4500)
        assertEquals(count, got.size)
    }

    @Test
    fun connectStateFollowsImAndRtcAuthEndsTheRoomNetworkBackFetchesOnce() {
        val (context, heard) = server.enter("c14")
        ok { context.rtcController.joinRtcChannel(it) }
        // Breaking alice's IM connection must be heard as a disconnect followed by a reconnect.
        server.breakIm("alice")
        idleUntil { "Reconnect" in heard.lines }
        // Moves the looper clock past one second before the offline rounds begin.
        idleFor(1100)
        // Bob sets k while alice's pushes are held, and they are released without being sent. The
        // network then drops and returns, so alice can learn of k only by catching up.
        fun missWhileOffline(value: String) {
            server.holdEventsFor("alice", "c14")
            server.http("PUT", "rooms/c14/properties/k", mapOf("value" to value))
            server.releaseEventsFor("alice", "c14", deliver = false)
            network(up = false)
            network(up = true)
        }
        missWhileOffline("1")
        // idleNow keeps the clock still, so the first network return must bring k=1 without any
        // timed work.
        idleNow { "room {k=1}" in heard.lines }
        missWhileOffline("2")
        // After the second round, the reconnect count reaches three, yet k=2 is still missing a
        // looper second later. Only the next network return brings it.
        idleNow { heard.lines.count { it == "Reconnect" } == 3 }
        idleFor(1000)
        assertTrue("room {k=2}" !in heard.lines)
        network(up = false)
        network(up = true)
        idleUntil { "room {k=2}" in heard.lines }
        // Four disconnect and reconnect pairs in all: the IM break and three network rounds.
        assertEquals(List(4) { listOf("Disconnect", "Reconnect") }.flatten(), heard.lines.filter { it.endsWith("connect") })

        // Logging in again leaves the room running. Logging out ends it with LOGIN_STATE_ERROR by
        // the time the callback answers.
        ok { RoomKitTestSupport.authService.login("alice", "token-alice", it) }
        assertTrue(heard.lines.none { it.startsWith("ended") })
        ok { RoomKitTestSupport.authService.logout(it) }
        assertEquals("ended LOGIN_STATE_ERROR", heard.last)
    }
}
