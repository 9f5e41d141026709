/*
 * Tests alice's seat controller on room r1 with three seats, while bob and carol act through plain
 * HTTP calls to the test server. Each test calls room() to create r1 (by alice through the SDK, or
 * by bob over HTTP), join alice and attach a listener that turns every seat callback into a text
 * line. expect() then waits until both the heard lines and the latest seat list match and compares
 * the full sequence. Seat list entries read as status followed by user id. Going by the tests, 0
 * is an empty seat, 1 a pending request or invitation, 2 a taken seat and -1 a closed one. The
 * last test drives SeatControllerImpl directly with a fixed flow of events.
 */
package com.netease.yunxin.kit.roomkit

import android.os.Looper
import com.netease.yunxin.kit.roomkit.RoomKitTestSupport.await
import com.netease.yunxin.kit.roomkit.RoomKitTestSupport.createRoom
import com.netease.yunxin.kit.roomkit.RoomKitTestSupport.idleUntil
import com.netease.yunxin.kit.roomkit.RoomKitTestSupport.join
import com.netease.yunxin.kit.roomkit.api.NECallback
import com.netease.yunxin.kit.roomkit.api.service.NESeatController
import com.netease.yunxin.kit.roomkit.api.service.NESeatEventListener
import com.netease.yunxin.kit.roomkit.api.service.NESeatInitParams
import com.netease.yunxin.kit.roomkit.api.service.NESeatInvitationItem
import com.netease.yunxin.kit.roomkit.api.service.NESeatItem
import com.netease.yunxin.kit.roomkit.api.service.NESeatRequestItem
import com.netease.yunxin.kit.roomkit.impl.AuthorizationProvider
import com.netease.yunxin.kit.roomkit.impl.model.RoomEvent
import com.netease.yunxin.kit.roomkit.impl.model.RoomSeatProperty
import com.netease.yunxin.kit.roomkit.impl.repository.GsonBuilder
import com.netease.yunxin.kit.roomkit.impl.repository.RepositoryCenter
import com.netease.yunxin.kit.roomkit.impl.repository.SeatRepository
import com.netease.yunxin.kit.roomkit.impl.seat.SeatControllerImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Seats of r1 (3 seats) through alice's seat controller; bob and carol act over plain HTTP. */
@RunWith(RobolectricTestRunner::class)
class SeatTest {
    private val server = RoomKitTestSupport.start()

    @After
    fun stop() = RoomKitTestSupport.stop(server)

    /**
     * Set by room(), so every test must call room() before using it.
     */
    private lateinit var seats: NESeatController
    private val heard = mutableListOf<String>()
    /**
     * The latest seat list as "status" + user id strings; it stays null until the first list
     * arrives.
     */
    private var list: List<String>? = null

    /**
     * Every callback except the seat list becomes one line through hear, for example "approve 2
     * bob bob true".
     */
    private val listener = object : NESeatEventListener {
        override fun seatRequestSubmittedAction(seatIndex: Int, user: String) = hear("ask", seatIndex, user)
        override fun seatRequestCancelledAction(seatIndex: Int, user: String) = hear("cancel", seatIndex, user)
        override fun seatRequestApprovedAction(seatIndex: Int, user: String, operateBy: String, isAutoAgree: Boolean) =
            hear("approve", seatIndex, user, operateBy, isAutoAgree)
        override fun seatRequestRejectedAction(seatIndex: Int, user: String, operateBy: String) =
            hear("reject", seatIndex, user, operateBy)
        override fun seatLeaveAction(seatIndex: Int, user: String) = hear("leave", seatIndex, user)
        override fun seatKickedAction(seatIndex: Int, user: String, operateBy: String) =
            hear("kick", seatIndex, user, operateBy)
        override fun seatInvitationReceivedAction(seatIndex: Int, user: String, operateBy: String) =
            hear("invite", seatIndex, user, operateBy)
        override fun seatInvitationCancelledAction(seatIndex: Int, user: String, operateBy: String) =
            hear("uninvite", seatIndex, user, operateBy)
        override fun seatInvitationAcceptedAction(seatIndex: Int, user: String, isAutoAgree: Boolean) =
            hear("accept", seatIndex, user, isAutoAgree)
        override fun seatInvitationRejectedAction(seatIndex: Int, user: String) = hear("decline", seatIndex, user)
        override fun seatManagerChangedAction(isAdd: Boolean, managers: List<String>) =
            hear("managers", isAdd, managers)
        override fun seatListChangedAction(seatItems: List<NESeatItem>) {
            list = seatItems.map { "${it.status}${it.user.orEmpty()}" }
        }
    }

    /**
     * Joins the arguments with spaces, so hear("managers", true, listOf("alice")) gives "managers
     * true [alice]".
     */
    private fun hear(vararg what: Any) {
        heard += what.joinToString(" ")
    }

    /** r1 made by alice through the SDK (she hosts) or, when [byBob], by bob over HTTP (alice a member). */
    private fun room(apply: Int = 1, invite: Int = 1, byBob: Boolean = false) {
        // Bob creates r1 over HTTP with the seat count and the apply and invite modes in its
        // properties.
        if (byBob) {
            val seat = mapOf("seatCount" to 3, "applyMode" to apply, "inviteMode" to invite)
            val body = mapOf("templateId" to 1, "properties" to mapOf("roomSeat" to seat))
            assertEquals(0, server.call("PUT", "rooms/r1", "bob", body)["code"].asInt)
        } else {
            assertEquals(0, createRoom("r1", NESeatInitParams(3, apply, invite)).code)
        }
        // Alice hosts the room she created herself and is a member in bob's room.
        seats = join("r1", if (byBob) "member" else "host").data!!.seatController
        seats.addSeatListener(listener)
        shadowOf(Looper.getMainLooper()).idle() // the controller starts collecting seat events
        // Bob takes the role alice does not have; carol is always a member.
        http("bob", "join/v2", mapOf("userName" to "Bob", "role" to if (byBob) "host" else "member"))
        http("carol", "join/v2", mapOf("userName" to "Carol", "role" to "member"))
    }

    /**
     * Every call is a POST under rooms/r1 and must answer the expected code, which is 0 unless
     * given.
     */
    private fun http(user: String, path: String, body: Map<String, Any?>, code: Int = 0) =
        assertEquals(code, server.call("POST", "rooms/r1/$path", user, body)["code"].asInt)

    /** A null seat index is left out of the body. */
    private fun ask(user: String, seat: Int? = null, exclusive: Boolean = false, code: Int = 0) =
        http(user, "seats/user-action", mapOf("action" to 1, "seatIndex" to seat, "exclusive" to exclusive), code)

    /**
     * As the tests trace it, action 1 approves, 2 invites and 4 rejects a request.
     */
    private fun host(user: String, action: Int, target: String, seat: Int? = null, code: Int = 0) =
        http(user, "seats/host-action", mapOf("action" to action, "user" to target, "seatIndex" to seat), code)

    private fun ok(call: (NECallback<Unit>) -> Unit) = assertEquals(0, await(call).code)

    /** Waits for alice's listener to hear [events] and the seat list [seatList]. */
    private fun expect(events: List<String>, vararg seatList: String) {
        // Both conditions must hold together; the full comparison then also fails on any extra
        // event heard.
        idleUntil { heard.size >= events.size && list == seatList.toList() }
        assertEquals(events, heard)
    }

    @Test
    fun seatInfoAndPendingLists() {
        room()
        // Bob's pending request for seat 2 and carol's pending invitation to seat 3 both show as
        // status 1.
        ask("bob", 2)
        host("alice", 2, "carol", 3)
        val info = await { seats.getSeatInfo(it) }.data!!
        assertEquals("alice", info.creator)
        assertEquals(emptyList<String>(), info.managers)
        assertEquals(listOf("0", "1bob", "1carol"), info.seatItems.map { "${it.status}${it.user.orEmpty()}" })
        assertEquals(listOf(NESeatRequestItem(2, "bob", "Bob", null)), await { seats.getSeatRequestList(it) }.data)
        val invitations = await { seats.getSeatInvitationList(it) }.data
        assertEquals(listOf(NESeatInvitationItem(3, "carol", "Carol", null)), invitations)
    }

    @Test
    fun closedSeatCannotBeTakenUntilOpened() {
        // With apply mode 0 a request is taken at once, approved by the asker with the auto flag
        // true.
        room(apply = 0)
        ok { seats.closeSeats(listOf(1, 2), it) }
        // A closed seat refuses the request with 1303.
        ask("bob", 2, exclusive = true, code = 1303)
        ok { seats.openSeats(listOf(2), it) }
        ask("bob", 2, exclusive = true)
        // Seat 1 stays closed (-1), bob holds seat 2 and seat 3 is empty.
        expect(listOf("ask 2 bob", "approve 2 bob bob true"), "-1", "2bob", "0")
    }

    @Test
    fun seatRequestsInTheirThreeFormsAndTheirAnswers() {
        // Bob hosts with apply and invite modes 1, so alice's requests wait for an answer.
        room(byBob = true)
        // Without an index the request lands on seat 1, as "ask 1 alice" shows.
        ok { seats.submitSeatRequest(it) }
        ok { seats.cancelSeatRequest(it) }
        ok { seats.submitSeatRequest(2, it) }
        host("bob", 4, "alice")
        // The third form adds the exclusive flag; bob approves it with action 1.
        ok { seats.submitSeatRequest(3, true, it) }
        host("bob", 1, "alice")
        // Bob makes alice a manager, so she may answer carol's requests.
        http("bob", "seats/managers", mapOf("user" to "alice", "action" to 1))
        ask("carol")
        ok { seats.rejectSeatRequest("carol", it) }
        ask("carol")
        ok { seats.approveSeatRequest("carol", it) }
        // Carol holds seat 1, seat 2 is empty because alice's request there was rejected, and
        // alice holds seat 3.
        expect(
            listOf(
                "ask 1 alice", "cancel 1 alice", "ask 2 alice", "reject 2 alice bob", "ask 3 alice",
                "approve 3 alice bob false", "managers true [alice]", "ask 1 carol", "reject 1 carol alice",
                "ask 1 carol", "approve 1 carol alice false",
            ),
            "2carol", "0", "2alice"
        )
    }

    @Test
    fun seatInvitationsAndTheirAnswers() {
        room(byBob = true)
        host("bob", 2, "alice")
        // Declining the first invitation frees alice for a second one to seat 2.
        ok { seats.rejectSeatInvitation(it) }
        host("bob", 2, "alice", 2)
        ok { seats.acceptSeatInvitation(it) }
        http("bob", "seats/managers", mapOf("user" to "alice", "action" to 1))
        // Without an index the invitation goes to seat 1, as "invite 1 carol alice" shows.
        ok { seats.sendSeatInvitation("carol", it) }
        ok { seats.cancelSeatInvitation("carol", it) }
        ok { seats.sendSeatInvitation(3, "carol", it) }
        // Carol's user action 4 accepts her invitation to seat 3.
        http("carol", "seats/user-action", mapOf("action" to 4))
        expect(
            listOf(
                "invite 1 alice bob", "decline 1 alice", "invite 2 alice bob", "accept 2 alice false",
                "managers true [alice]", "invite 1 carol alice", "uninvite 1 carol alice", "invite 3 carol alice",
                "accept 3 carol false",
            ),
            "0", "2alice", "2carol"
        )
    }

    @Test
    fun withoutApprovalOrConfirmationSeatsAreTakenAtOnce() {
        // With both modes 0, an invitation is accepted automatically and a request is approved by
        // its asker.
        room(apply = 0, invite = 0)
        ok { seats.sendSeatInvitation(2, "bob", it) }
        ask("carol")
        expect(
            listOf("invite 2 bob alice", "accept 2 bob true", "ask 1 carol", "approve 1 carol carol true"),
            "2carol", "2bob", "0"
        )
    }

    @Test
    fun kickLeaveAndChangeSeatIndex() {
        room(apply = 0)
        ok { seats.submitSeatRequest(1, it) }
        ask("bob", 2)
        // Alice moves from seat 1 to seat 3, so her leave is reported for seat 3.
        ok { seats.changeSeatIndex(3, it) }
        ok { seats.kickSeat("bob", it) }
        ok { seats.leaveSeat(it) }
        expect(
            listOf(
                "ask 1 alice", "approve 1 alice alice true", "ask 2 bob", "approve 2 bob bob true",
                "kick 2 bob alice", "leave 3 alice",
            ),
            "0", "0", "0"
        )
    }

    @Test
    fun managersMayApproveUntilRemoved() {
        room()
        ok { seats.addManager("bob", it) }
        assertEquals(listOf("bob"), await { seats.getSeatInfo(it) }.data!!.managers)
        ask("carol")
        host("bob", 1, "carol")
        ok { seats.removeManager("bob", it) }
        // Once bob is no longer a manager, his action is refused with 1304.
        host("bob", 5, "carol", code = 1304)
        expect(
            listOf("managers true [bob]", "ask 1 carol", "approve 1 carol bob false", "managers false [bob]"),
            "2carol", "0", "0"
        )
    }

    @Test
    fun serverRefusalsComeBackAsCodes() {
        room(byBob = true)
        // Bob's request waits on seat 1, so alice's exclusive request for it gets 1302.
        ask("bob", 1)
        fun code(call: (NECallback<Unit>) -> Unit) = await(call).code
        assertEquals(1302, code { seats.submitSeatRequest(1, true, it) })
        // Seat 4 lies beyond the three seats and is refused with 1301.
        assertEquals(1301, code { seats.submitSeatRequest(4, it) })
        ask("carol")
        // Alice is neither host nor manager here, so approving is refused with 1304.
        assertEquals(1304, code { seats.approveSeatRequest("carol", it) })
        // Alice holds no seat, so changing her seat index is refused with 1307.
        assertEquals(1307, code { seats.changeSeatIndex(3, it) })
    }

    @Test
    fun onlyNewerSeatListsAreDelivered() {
        // Builds a seat-list RoomEvent whose timestamp and single seat's updated value are both
        // ts, so the delivered value shows which event got through.
        fun seatList(ts: Long) = GsonBuilder.gson.fromJson(
            """{"type":111,"roomUuid":"r1","timestamp":$ts,"data":{"uuid":"r1","seatList":[{"updated":$ts}]}}""",
            RoomEvent::class.java
        )
        val provider = object : AuthorizationProvider {
            override val appKey = "test-app"
            override val authorization = emptyMap<String, String>()
        }
        // The controller reads events from this fixed flow in the order 5, 3, 5, 6.
        val controller = SeatControllerImpl(
            "r1", RoomSeatProperty(init = true, seatCount = 1), null, CoroutineScope(Dispatchers.Main),
            RepositoryCenter.ofRepo(SeatRepository::class.java, provider),
            flowOf(seatList(5), seatList(3), seatList(5), seatList(6))
        )
        val delivered = mutableListOf<Long>()
        controller.addSeatListener(object : NESeatEventListener {
            override fun seatListChangedAction(seatItems: List<NESeatItem>) {
                delivered += seatItems[0].updated
            }
        })
        idleUntil { 6L in delivered }
        // Only 5 and 6 arrive: the list at 3 is older and the repeated 5 is not newer, so both are
        // dropped.
        assertEquals(listOf(5L, 6L), delivered)
    }
}
