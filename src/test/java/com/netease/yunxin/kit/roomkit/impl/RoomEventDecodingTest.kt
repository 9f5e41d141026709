/*
 * Checks that raw room-event JSON decoded through GsonBuilder.gson comes out as the RoomEvent
 * subclass chosen by its numeric "type" field, with the nested details filled in. Each test
 * decodes through the private decode helper and casts the result to the expected subclass, so a
 * wrong type mapping fails at the cast, before any assertion runs. The last test builds a pushed
 * snapshot by gzipping and Base64-encoding snapshot JSON, decodes the event, then undoes both
 * steps and decodes the result as a RoomSnapshotResult. Robolectric provides a working
 * android.util.Base64 for the JVM test.
 */
package com.netease.yunxin.kit.roomkit.impl

import android.util.Base64
import com.netease.yunxin.kit.common.utils.gzipDecompress
import com.netease.yunxin.kit.roomkit.api.NERoomLiveLayout
import com.netease.yunxin.kit.roomkit.api.NERoomLiveState
import com.netease.yunxin.kit.roomkit.impl.model.MemberPropertyUpdateEvent
import com.netease.yunxin.kit.roomkit.impl.model.RoomEvent
import com.netease.yunxin.kit.roomkit.impl.model.RoomLiveChangeMessageEvent
import com.netease.yunxin.kit.roomkit.impl.model.RoomPropertyUpdateEvent
import com.netease.yunxin.kit.roomkit.impl.model.RoomSnapshotResult
import com.netease.yunxin.kit.roomkit.impl.model.SeatActionEvent
import com.netease.yunxin.kit.roomkit.impl.model.SequenceRoomEvent
import com.netease.yunxin.kit.roomkit.impl.repository.GsonBuilder
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoomEventDecodingTest {

    /**
     * The declared result is only RoomEvent, so callers cast to the subclass they expect for the
     * given "type".
     */
    private fun decode(json: String): RoomEvent = GsonBuilder.gson.fromJson(json, RoomEvent::class.java)

    @Test
    fun memberAndRoomPropertiesAndSeatEventsDecode() {
        // Type 28 is expected to give a MemberPropertyUpdateEvent. The rtcUid arrives as the
        // string "7", so the decoder must accept it in that form.
        val member = decode(
            """{"type":28,"roomUuid":"r1","sequence":5,"detail":{"operated":{"userUuid":"u1","rtcUid":"7"},
            "properties":{"states":{"isInRtcChannel":true},"hand":{"value":"up","time":3}}}}"""
        ) as MemberPropertyUpdateEvent
        assertEquals(5, member.sequence)
        assertEquals("u1", member.detail.operated.userUuid)
        // "hand" has no field of its own, so it is looked up in extraProperties. The typed
        // "states" entry is read through its own field two lines down.
        assertEquals("up", member.detail.properties.extraProperties!!["hand"]!!.value)
        assertTrue(member.detail.properties.states!!.isInRtcChannel)

        // Type 10 should give a RoomPropertyUpdateEvent. "roomSeat" maps to a typed field, while
        // "lock" (with a time) and "topic" (without one) are free-form entries.
        val room = decode(
            """{"type":10,"roomUuid":"r1","sequence":6,"operatorUuid":"u1","detail":{"properties":
            {"roomSeat":{"init":true,"seatCount":4},"lock":{"value":"1","time":9},"topic":{"value":"x"}}}}"""
        ) as RoomPropertyUpdateEvent
        val properties = room.detail.properties
        assertEquals(4, properties.roomSeat!!.seatCount)
        // Comparing the exact key set proves that roomSeat is left out of extraProperties, not
        // only that lock and topic are in it.
        assertEquals(setOf("lock", "topic"), properties.extraProperties!!.keys)

        // This seat event carries its payload under "data" rather than "detail" and has no
        // sequence, and it must still decode.
        val seat = decode(
            """{"type":102,"roomUuid":"r1","data":{"seatUser":{"seatIndex":2,"userUuid":"u2","uuid":"r1"},
            "operatorUser":{"userUuid":"u1"},"autoAgree":true}}"""
        ) as SeatActionEvent
        // The event's cmd equals the "type" value it was decoded from.
        assertEquals(102, seat.cmd)
        assertEquals(2, seat.data.seatUser.seatIndex)
        assertEquals(true, seat.data.autoAgree)
    }

    @Test
    fun liveChangeGetsDefaultsForWhatTheServerLeavesOut() {
        // Only "state" is sent. Title, layout and user list must come back as defaults, not null,
        // or the comparison below fails.
        val live = (decode("""{"type":13,"roomUuid":"r1","sequence":7,"data":{"state":1}}""") as RoomLiveChangeMessageEvent).data!!
        // Comparing the four values as one list reports every wrong default in a single failure
        // message.
        assertEquals(listOf(NERoomLiveState.STARTED, "", NERoomLiveLayout.NONE, emptyList<String>()),
            listOf(live.state, live.title, live.liveLayout, live.userUuidList))
    }

    @Test
    fun pushedSnapshotDecodesFromBase64Gzip() {
        // The inner sequence 12 matches the outer event's sequence, so both levels carry the same
        // number.
        val snapshotJson = """{"sequence":12,"snapshot":{"room":{"roomUuid":"r1","roomName":"n"},
            "members":[{"userUuid":"u1","role":"host","properties":{"hand":{"value":"up","time":1}}}]}}"""
        // use closes the GZIPOutputStream inside also, which writes the gzip trailer before
        // toByteArray reads the buffer. Without the close, the data would be truncated.
        val gzipped = ByteArrayOutputStream().also { out ->
            GZIPOutputStream(out).use { it.write(snapshotJson.toByteArray()) }
        }.toByteArray()
        // NO_WRAP keeps line breaks out of the string. DEFAULT would wrap at 76 characters and put
        // raw newlines inside the JSON string literal below.
        val pushed = Base64.encodeToString(gzipped, Base64.NO_WRAP)
        val event = decode("""{"type":20,"roomUuid":"r1","sequence":12,"snapshot":"$pushed"}""") as SequenceRoomEvent

        // Decoding with DEFAULT also accepts the unwrapped input produced above.
        val json = Base64.decode(event.snapshot, Base64.DEFAULT).gzipDecompress()
        val snapshot = GsonBuilder.gson.fromJson(json, RoomSnapshotResult::class.java)
        assertEquals(12, snapshot.sequence)
        assertEquals("r1", snapshot.snapshot.room.roomUuid)
        // single() fails unless the snapshot holds exactly one member.
        assertEquals("up", snapshot.snapshot.members.single().properties.extraProperties!!["hand"]!!.value)
    }
}
