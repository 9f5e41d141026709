/*
 * Checks that actions another member takes over HTTP reach alice's NERoomContext as NERoomListener
 * callbacks, in the order they happened. The single test creates r1 through the SDK and attaches a
 * listener that turns each callback into a short line. Bob, and once alice, then call the server,
 * and server helpers renew and finally end the room. The waits look only at the last line, so the
 * final list comparison is what proves that every earlier event arrived exactly once and in order.
 */
package com.netease.yunxin.kit.roomkit

import com.netease.yunxin.kit.roomkit.RoomKitTestSupport.createAndJoin
import com.netease.yunxin.kit.roomkit.RoomKitTestSupport.idleUntil
import com.netease.yunxin.kit.roomkit.api.NERoomEndReason
import com.netease.yunxin.kit.roomkit.api.NERoomListener
import com.netease.yunxin.kit.roomkit.api.NERoomMember
import com.netease.yunxin.kit.roomkit.api.NERoomRole
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Another member acts over plain HTTP; the SDK user's room hears of it through NERoomListener. */
@RunWith(RobolectricTestRunner::class)
class RoomEventsTest {
    /**
     * JUnit builds a new instance per test, so each test gets a fresh server, SDK and alice login.
     */
    private val server = RoomKitTestSupport.start()

    @After
    fun stop() = RoomKitTestSupport.stop(server)

    /**
     * The listener appends to this list and the assertions read it.
     */
    private val heard = mutableListOf<String>()

    private val listener = object : NERoomListener {
        override fun onMemberJoinRoom(members: List<NERoomMember>) {
            heard += "join ${members.map { it.uuid }}"
        }

        override fun onMembersLeft(members: List<NERoomMember>) {
            heard += "left ${members.map { it.uuid }}"
        }

        override fun onMemberNameChanged(member: NERoomMember, name: String) {
            heard += "name ${member.uuid} $name"
        }

        override fun onMemberRoleChanged(member: NERoomMember, oldRole: NERoomRole, newRole: NERoomRole) {
            heard += "role ${member.uuid} ${oldRole.name}->${newRole.name}"
        }

        override fun onRoomPropertiesChanged(properties: Map<String, String>) {
            heard += "room property $properties"
        }

        override fun onRoomPropertiesDeleted(properties: Map<String, String>) {
            heard += "room property deleted ${properties.keys}"
        }

        override fun onMemberPropertiesChanged(member: NERoomMember, properties: Map<String, String>) {
            heard += "member property ${member.uuid} $properties"
        }

        override fun onMemberPropertiesDeleted(member: NERoomMember, properties: Map<String, String>) {
            heard += "member property deleted ${member.uuid} ${properties.keys}"
        }

        override fun onMemberAudioMuteChanged(member: NERoomMember, mute: Boolean, operator: NERoomMember?) {
            // operator may be null, which would print as "by null". Every expected line names bob.
            heard += "audio ${member.uuid} mute=$mute by ${operator?.uuid}"
        }

        override fun onMemberVideoMuteChanged(member: NERoomMember, mute: Boolean, operator: NERoomMember?) {
            heard += "video ${member.uuid} mute=$mute by ${operator?.uuid}"
        }

        override fun onRoomRemainingSecondsRenewed(remainingSeconds: Long) {
            heard += "renewed $remainingSeconds"
        }

        override fun onRoomEnded(reason: NERoomEndReason) {
            heard += "ended $reason"
        }
    }

    /**
     * Every path is under room r1, and the call acts as bob unless told otherwise. It fails at
     * once unless the server answers code 0.
     */
    private fun bob(method: String, path: String, body: Any? = null, user: String = "bob") {
        assertEquals(0, server.call(method, "rooms/r1/$path", user, body)["code"].asInt)
    }

    @Test
    fun anotherMembersActionsReachTheRoomListeners() {
        val context = createAndJoin("r1")
        // Attached after the join, so alice's own join is not among the heard lines.
        context.addRoomListener(listener)
        bob("POST", "join/v2", mapOf("userName" to "Bob", "role" to "member"))
        bob("POST", "members/bob", mapOf("userName" to "Bobby"))
        // Sent as alice, the host, to raise bob to cohost.
        bob("POST", "members/bob", mapOf("role" to "cohost"), user = "alice")
        bob("PUT", "properties/topic", mapOf("value" to "rooms"))
        bob("DELETE", "properties/topic")
        bob("PUT", "members/bob/properties/hand", mapOf("value" to "up"))
        bob("DELETE", "members/bob/properties/hand")
        // Setting a stream to 1 is heard as unmuted, and deleting the audio stream is heard as
        // muted. Bob is the operator each time.
        bob("PUT", "members/bob/streams/audio", mapOf("value" to 1))
        bob("PUT", "members/bob/streams/video", mapOf("value" to 1))
        bob("DELETE", "members/bob/streams/audio")
        bob("DELETE", "members/bob")
        server.renewRoom("r1", 600)
        // Waiting for the renewal line before ending the room fixes its place ahead of the end.
        idleUntil { heard.lastOrNull() == "renewed 600" }
        server.endRoomByBackend("r1")
        idleUntil { heard.lastOrNull() == "ended CLOSE_BY_BACKEND" }

        assertEquals(
            listOf(
                "join [bob]", "name bob Bobby", "role bob member->cohost",
                "room property {topic=rooms}", "room property deleted [topic]",
                "member property bob {hand=up}", "member property deleted bob [hand]",
                "audio bob mute=false by bob", "video bob mute=false by bob", "audio bob mute=true by bob",
                "left [bob]", "renewed 600", "ended CLOSE_BY_BACKEND",
            ),
            heard
        )
    }
}
