/*
 * Exercises the room kit's RTC controller under Robolectric against a local test server: alice's
 * calls go through the SDK, while bob's actions and the server's view of members are driven or
 * read over HTTP. Each test uses its own room, so the engine that RTCRepository keys by room
 * starts fresh. Most tests check three things together: the callback or return code, the engine's
 * flags (capture, publish, screen capture, client role), and the streams the server records for
 * the member. Asynchronous results are awaited by idling the main looper, either until a condition
 * holds or for a fixed span of looper time.
 */
package com.netease.yunxin.kit.roomkit

import android.content.Intent
import android.media.projection.MediaProjection
import android.os.Looper
import com.netease.lava.nertc.sdk.NERtcEngine
import com.netease.lava.nertc.sdk.NERtcEngine.Companion.ERR_INVALID_PARAM
import com.netease.lava.nertc.sdk.NERtcEngine.Companion.ERR_INVALID_STATE
import com.netease.lava.nertc.sdk.NERtcOption
import com.netease.yunxin.kit.roomkit.RoomKitTestSupport.await
import com.netease.yunxin.kit.roomkit.RoomKitTestSupport.createAndJoin
import com.netease.yunxin.kit.roomkit.RoomKitTestSupport.idleUntil
import com.netease.yunxin.kit.roomkit.RoomKitTestSupport.join
import com.netease.yunxin.kit.roomkit.RoomKitTestSupport.roomService
import com.netease.yunxin.kit.roomkit.api.NECallback
import com.netease.yunxin.kit.roomkit.api.NEPreviewRoomContext
import com.netease.yunxin.kit.roomkit.api.NERoomContext
import com.netease.yunxin.kit.roomkit.api.NERoomListener
import com.netease.yunxin.kit.roomkit.api.model.NEMemberVolumeInfo
import com.netease.yunxin.kit.roomkit.api.service.NECreateRoomOptions
import com.netease.yunxin.kit.roomkit.api.service.NECreateRoomParams
import com.netease.yunxin.kit.roomkit.api.service.NEPreviewRoomOptions
import com.netease.yunxin.kit.roomkit.api.service.NEPreviewRoomParams
import com.netease.yunxin.kit.roomkit.impl.RoomContextImpl
import com.netease.yunxin.kit.roomkit.impl.rtc.NERtcCallbackWrapper
import com.netease.yunxin.kit.roomkit.impl.rtc.PreviewControllerImpl
import com.netease.yunxin.kit.roomkit.impl.rtc.RTCRepository
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The SDK user alice's RTC jobs; bob acts over HTTP. Each test has its own room (engines are per room). */
@RunWith(RobolectricTestRunner::class)
class RtcTest {
    private val server = RoomKitTestSupport.start()

    @After
    fun stop() = RoomKitTestSupport.stop(server)

    /**
     * Fails the test unless the server's JSON reply carries code 0; calls act as bob unless
     * another user is given.
     */
    private fun http(method: String, path: String, user: String = "bob", body: Any? = null) =
        assertEquals(0, server.call(method, path, user, body)["code"].asInt)

    private fun bobJoins(room: String, role: String = "member") =
        http("POST", "rooms/$room/join/v2", body = mapOf("userName" to "Bob", "role" to role))

    /**
     * The server's own record of the member's streams, such as "audio" or "video"; the !! fails
     * the test if the member is absent on the server.
     */
    private fun streams(room: String, user: String = "alice") =
        server.memberOf(room, user)!!["streams"].asJsonObject.keySet()

    /**
     * Reads the channel flag the server stores in alice's properties, which can differ from the
     * SDK's local isInRtcChannel.
     */
    private fun inRtcOnServer(room: String) =
        server.memberOf(room, "alice")!!["properties"].asJsonObject["states"].asJsonObject["isInRtcChannel"].asBoolean

    private fun engine(room: String) = RTCRepository.getInstance(room).engine

    /**
     * Waits for the callback and requires code 0, showing the returned message if it is not.
     */
    private fun ok(call: (NECallback<Unit>) -> Unit) = await(call).let { assertEquals(it.msg, 0, it.code) }

    /**
     * Creates and joins the room with the given role (host by default), then joins RTC and
     * requires success.
     */
    private fun joinRtc(room: String, role: String = "host"): NERoomContext =
        createAndJoin(room, role).also { context -> ok { context.rtcController.joinRtcChannel(it) } }

    /** Runs the main looper's clock [seconds] on, letting the server's answers arrive meanwhile. */
    private fun passSeconds(seconds: Int) = repeat(seconds * 10) {
        // Each step moves the looper clock 100 ms and sleeps 5 ms of real time so server replies
        // can land before the next idle; passSeconds(31) is 310 steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }

    @Test
    fun joinAndLeaveRtcChannel() {
        val context = createAndJoin("v1")
        val rtc = context.rtcController
        ok { rtc.joinRtcChannel(it) }
        assertTrue(context.localMember.isInRtcChannel)
        // the join's one-shot token: the server was not asked for one
        assertFalse(inRtcOnServer("v1"))
        // A second join while the context already counts as in the channel answers -1, not an
        // engine code.
        assertEquals(-1, await<Unit> { rtc.joinRtcChannel(it) }.code)

        ok { rtc.leaveRtcChannel(it) }
        // Waits for the leave to settle locally; otherwise the joins below would be refused with
        // -1 like the one above.
        idleUntil { !context.localMember.isInRtcChannel }
        val codes = mutableListOf<Int>()
        // Both joins are started before either finishes, so both pass the SDK's check and the
        // engine decides the second.
        rtc.joinRtcChannel { code, _, _ -> codes += code }
        rtc.joinRtcChannel { code, _, _ -> codes += code }
        idleUntil { codes.size == 2 }
        // both fetch a token; the engine refuses the second join while in the channel
        assertEquals(listOf(0, ERR_INVALID_STATE), codes)
        assertTrue(inRtcOnServer("v1"))
    }

    @Test
    fun muteAndUnmuteMyAudioAndVideo() {
        val context = createAndJoin("v3")
        val rtc = context.rtcController
        // Before joining RTC, mute and unmute calls fail with -1.
        assertEquals(-1, await<Unit> { rtc.unmuteMyAudio(it) }.code)
        assertEquals(-1, await<Unit> { rtc.muteMyVideo(it) }.code)
        ok { rtc.joinRtcChannel(it) }
        val e = engine("v3")
        // The server's current event sequence; once the context's curSequence equals it, every
        // server event so far has been applied locally.
        fun sequence() = server.call("GET", "rooms/v3/snapshot", "alice")["data"].asJsonObject["sequence"].asInt
        fun step(call: (NECallback<Unit>) -> Unit, serverStreams: Set<String>): String {
            ok(call)
            // the SDK has also applied the server's echo of the change
            idleUntil { streams("v3") == serverStreams && (context as RoomContextImpl).curSequence == sequence() }
            // Captures the engine's audio capture, audio publish and video capture flags after
            // each step.
            return "capture=${e.localAudioEnabled} pub=${e.audioPub} video=${e.localVideoEnabled}"
        }
        // Once audio is unmuted, capture stays true in every row; muting audio changes only
        // publishing. The two-argument calls in rows 4 and 5 still add and remove the server's
        // audio stream, while the publish flag reads false and then true.
        assertEquals(
            listOf(
                "capture=true pub=true video=false", "capture=true pub=true video=true",
                "capture=true pub=false video=true", "capture=true pub=false video=true",
                "capture=true pub=true video=true", "capture=true pub=true video=false",
            ),
            listOf(
                step({ rtc.unmuteMyAudio(it) }, setOf("audio")),
                step({ rtc.unmuteMyVideo(it) }, setOf("audio", "video")),
                step({ rtc.muteMyAudio(it) }, setOf("video")),
                step({ rtc.unmuteMyAudio(false, it) }, setOf("audio", "video")),
                step({ rtc.muteMyAudio(true, it) }, setOf("video")),
                step({ rtc.muteMyVideo(it) }, emptySet()),
            )
        )
    }

    @Test
    fun muteSyncRetriesTakesAnOutdatedActionAsDoneAndFetchesTheRoomAfterFailing() {
        val context = joinRtc("v3s")
        val rtc = context.rtcController
        ok { rtc.unmuteMyAudio(it) }
        // Bob's join is held back from alice, so her room stays unaware of him until it refetches
        // the room.
        server.holdEventsFor("alice", "v3s")
        bobJoins("v3s")
        // The server fails the next stream request once; the counter drops to 0 when that fault is
        // used.
        server.streamFaults = 1
        ok { rtc.muteMyAudio(it) }
        idleUntil { server.streamFaults == 0 }
        // a later action succeeds; the mute's retry is outdated (1501) and counts as done
        ok { rtc.unmuteMyAudio(it) }
        // Fifty seconds of looper time let the mute's retry run; audio is still on afterwards, so
        // the outdated retry did not undo the later unmute.
        passSeconds(50)
        assertEquals(setOf("audio"), streams("v3s"))
        // Bob is still unknown, so this path did not refetch the room.
        assertNull(context.getMember("bob"))

        // Four faults; the check at the end shows every one was used before the room was fetched.
        server.streamFaults = 4
        ok { rtc.muteMyAudio(it) }
        passSeconds(50)
        // after the last try fails the room fetches, and learns of the held join
        idleUntil { context.getMember("bob") != null }
        assertEquals(0, server.streamFaults)
    }

    @Test
    fun muteAndUnmuteAnotherMember() {
        val context = createAndJoin("v5", "member")
        // Bob is the host and alice a plain member, so bob may change her streams over HTTP.
        bobJoins("v5", "host")
        val rtc = context.rtcController
        ok { rtc.joinRtcChannel(it) }
        ok { rtc.unmuteMyAudio(it) }
        ok { rtc.unmuteMyVideo(it) }
        val e = engine("v5")
        http("DELETE", "rooms/v5/members/alice/streams/audio")
        http("DELETE", "rooms/v5/members/alice/streams/video")
        idleUntil { !context.localMember.isAudioOn && !context.localMember.isVideoOn }
        // Removing her audio stream stops publishing but leaves the microphone capturing; video
        // capture stops.
        assertEquals(listOf(true, false, false), listOf(e.localAudioEnabled, e.audioPub, e.localVideoEnabled))
        http("PUT", "rooms/v5/members/alice/streams/audio")
        idleUntil { context.localMember.isAudioOn }
        assertTrue(e.audioPub)

        // The handover makes alice host, which lets her control bob's streams below.
        http("POST", "rooms/v5/members/alice/handover")
        http("PUT", "rooms/v5/members/bob/streams/audio")
        idleUntil { context.localMember.role.name == "host" && context.getMember("bob")!!.isAudioOn }
        ok { rtc.muteMemberAudio("bob", it) }
        ok { rtc.unmuteMemberVideo("bob", it) }
        // After muting bob's audio and unmuting his video, the server holds only his video stream.
        assertEquals(setOf("video"), streams("v5", "bob"))
    }

    @Test
    fun screenShare() {
        val context = joinRtc("v6")
        bobJoins("v6")
        val rtc = context.rtcController
        val e = engine("v6")
        fun share() = await<Unit> { rtc.startScreenShare(Intent(), object : MediaProjection.Callback() {}, it) }.code
        // With nothing being shared, both stop calls answer -1.
        assertEquals(-1, await<Unit> { rtc.stopScreenShare(it) }.code)
        assertEquals(-1, await<Unit> { rtc.stopMemberScreenShare("bob", it) }.code)

        assertEquals(0, share())
        assertNotNull(e.screenCapture)
        idleUntil { context.localMember.isSharingScreen }
        ok { rtc.stopScreenShare(it) }
        // Stopping drops the engine's screen capture and removes alice's share stream on the
        // server.
        assertNull(e.screenCapture)
        assertEquals(emptySet<String>(), streams("v6"))

        http("PUT", "rooms/v6/members/bob/streams/subVideo")
        idleUntil { rtc.getScreenSharingUserUuid() == "bob" }
        // While bob shares, alice's start is refused with 1009.
        assertEquals(1009, share())
        ok { rtc.stopMemberScreenShare("bob", it) }
        assertEquals(emptySet<String>(), streams("v6", "bob"))

        // The share starts again after bob's is stopped; the second start reaches the engine and
        // gets its invalid-state code.
        assertEquals(0, share())
        // the engine refuses a second capture: it stops capturing and reports its code
        assertEquals(ERR_INVALID_STATE, share())
        assertNull(e.screenCapture)
    }

    @Test
    fun channelMediaRelay() {
        val rtc = joinRtc("v7").rtcController
        ok { rtc.startChannelMediaRelay(it) }
        // the engine answers 30110 to a second start; the SDK updates the relay instead
        ok { rtc.startChannelMediaRelay(it) }
        // Stop returns the engine code directly: 0 the first time and invalid state once no relay
        // is running.
        assertEquals(0, rtc.stopChannelMediaRelay())
        assertEquals(ERR_INVALID_STATE, rtc.stopChannelMediaRelay())
        ok { rtc.leaveRtcChannel(it) }
        // After leaving RTC, starting a relay fails with the engine's invalid-state code.
        assertEquals(ERR_INVALID_STATE, await<Unit> { rtc.startChannelMediaRelay(it) }.code)
    }

    @Test
    fun engineControlsPassTheEngineCodeThrough() {
        val rtc = joinRtc("v8").rtcController
        bobJoins("v8")
        // Retries until bob is known to the SDK, so the user-based calls below can map him.
        idleUntil { rtc.subscribeRemoteAudioStream("bob") == 0 }
        // Recording volume 200 is accepted, playback 500 and pauseEffect(7) are refused by the
        // engine with invalid-param, the speakerphone call succeeds, and a user who is not a
        // member gets -1.
        assertEquals(
            listOf(0, ERR_INVALID_PARAM, ERR_INVALID_PARAM, 0, -1),
            listOf(
                rtc.adjustRecordingSignalVolume(200), rtc.adjustPlaybackSignalVolume(500), rtc.pauseEffect(7),
                rtc.setSpeakerphoneOn(true), rtc.adjustUserPlaybackSignalVolume("nobody", 50),
            )
        )
        assertTrue(rtc.isSpeakerphoneOn())
        // An Int set under "key" reads back as the string "1".
        rtc.setParameters("key", 1)
        assertEquals("1", rtc.getParameter("key", ""))

        // A room created without RTC still joins, but its engine controls answer -1.
        val noRtc = NECreateRoomOptions(enableRtc = false)
        assertEquals(0, await<Unit?> { roomService.createRoom(NECreateRoomParams("v8b", "no rtc", 1), noRtc, it) }.code)
        assertEquals(-1, join("v8b").data!!.rtcController.adjustRecordingSignalVolume(200))
    }

    @Test
    fun engineCallbacksReachRoomListeners() {
        val context = joinRtc("v9")
        bobJoins("v9")
        val heard = mutableListOf<String>()
        context.addRoomListener(object : NERoomListener {
            override fun onRtcRecvSEIMsg(userUuid: String, seiMsg: String) {
                heard += "sei $userUuid $seiMsg"
            }

            override fun onRtcRemoteAudioVolumeIndication(volumes: List<NEMemberVolumeInfo>, totalVolume: Int) {
                heard += "volumes ${volumes.map { it.userUuid }}"
            }
        })
        // bob's device and one of a uid that is no member, in the same channel
        val peers = listOf(server.memberOf("v9", "bob")!!["rtcUid"].asLong, 99999L).map { uid ->
            NERtcEngine().apply {
                // Each peer is its own engine joining the same channel under the given uid, with
                // audio and video capture on.
                init(RuntimeEnvironment.getApplication(), "test-app", NERtcCallbackWrapper(), NERtcOption())
                joinChannel("token", "v9", uid)
                enableLocalAudio(true)
                enableLocalVideo(true)
            }
        }
        idleUntil { context.getMember("bob") != null }
        // The unknown uid speaks first, yet the first two things heard are bob's message and a
        // volume list naming only bob.
        peers[1].sendSEIMsg("from nobody")
        peers[0].sendSEIMsg("hello")
        assertEquals(0, context.rtcController.enableAudioVolumeIndication(true, 200))
        idleUntil { heard.size >= 2 }
        assertEquals(listOf("sei bob hello", "volumes [bob]"), heard.take(2))
        // Releases the peer engines so they do not outlive the test.
        peers.forEach { it.release() }
    }

    @Test
    fun anRtcDisconnectReachesTheListenersOnce() {
        val context = joinRtc("v9d")
        val heard = Heard().also { context.addRoomListener(it) }
        // the engine gives up on a link that stays lost
        network(up = false)
        // Thirty-one seconds of looper time pass with the network down, after which the engine
        // gives up on the link.
        passSeconds(31)
        assertFalse(context.localMember.isInRtcChannel)
        // Exactly one RTC line reaches the listener, naming alice.
        assertEquals(listOf("rtc left [alice]"), heard.lines.filter { it.startsWith("rtc") })
    }

    @Test
    fun roleChangeStopsStreamsTheNewRoleMayNotUse() {
        val context = createAndJoin("v10", "member")
        bobJoins("v10", "host")
        val rtc = context.rtcController
        ok { rtc.joinRtcChannel(it) }
        ok { rtc.unmuteMyAudio(it) }
        ok { rtc.unmuteMyVideo(it) }
        ok { rtc.startScreenShare(Intent(), object : MediaProjection.Callback() {}, it) }
        idleUntil { context.localMember.isSharingScreen }
        val e = engine("v10")
        // The engine's client role reads 0 while alice may publish.
        assertEquals(0, e.clientRole)

        http("POST", "rooms/v10/members/alice", body = mapOf("role" to "audience"))
        // Waits until the server has dropped all her streams and the engine has stopped screen
        // capture.
        idleUntil { streams("v10").isEmpty() && e.screenCapture == null }
        // After the change to audience, audio publishing and video capture are off and the client
        // role reads 1.
        assertEquals(listOf(false, false, 1), listOf(e.audioPub, e.localVideoEnabled, e.clientRole))
    }

    @Test
    fun previewRoomStartsAndStopsTheLocalPreview() {
        val preview = await<NEPreviewRoomContext?> {
            roomService.previewRoom(NEPreviewRoomParams(), NEPreviewRoomOptions(), it)
        }.data!!.previewController
        assertEquals(0, preview.startPreview())
        // The preview engine is stored under PREVIEW_KEY rather than a room id.
        val e = engine(PreviewControllerImpl.PREVIEW_KEY)
        assertTrue(e.previewing)
        assertEquals(0, preview.stopPreview())
        assertFalse(e.previewing)
    }
}
