/*
 * A JUnit test run under Robolectric that drives the SDK's public API from start to end against a
 * local server: initialise, log in, create and join a room, change a property and wait for its
 * event, take a seat, join RTC and toggle audio, then leave. Each asynchronous SDK call goes
 * through call, which hands the SDK a callback that stores the data and sets a done flag, then
 * turns the main looper through runUntil until that flag is set. The order matters: login needs
 * initialize, and every room call needs the context that joinRoom returns.
 */
import android.os.Looper
import com.netease.yunxin.kit.roomkit.api.NECallback
import com.netease.yunxin.kit.roomkit.api.NERoomContext
import com.netease.yunxin.kit.roomkit.api.NERoomKit
import com.netease.yunxin.kit.roomkit.api.NERoomKitOptions
import com.netease.yunxin.kit.roomkit.api.NERoomListener
import com.netease.yunxin.kit.roomkit.api.service.NEAuthService
import com.netease.yunxin.kit.roomkit.api.service.NECreateRoomOptions
import com.netease.yunxin.kit.roomkit.api.service.NECreateRoomParams
import com.netease.yunxin.kit.roomkit.api.service.NEJoinRoomOptions
import com.netease.yunxin.kit.roomkit.api.service.NEJoinRoomParams
import com.netease.yunxin.kit.roomkit.api.service.NERoomService
import com.netease.yunxin.kit.roomkit.api.service.NESeatInitParams
import com.netease.yunxin.kit.roomkit.stub.server.RoomServerStandIn
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What an app does with the SDK, run under Robolectric against the room server stand-in:
 * `mvn -B -q test -Dtest=RoomKitExample -Dsurefire.failIfNoSpecifiedTests=false`
 */
@RunWith(RobolectricTestRunner::class)
class RoomKitExample {

    /** Runs the app's main looper until [done]. */
    private fun runUntil(done: () -> Boolean) {
        // The loop ends only once done returns true, so runUntil returns only after the awaited
        // callback or event has run.
        while (!done()) {
            // Advances the paused main looper's clock by 10 ms and runs the tasks due in that
            // time, so callbacks posted to the main thread, delayed ones included, get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // Gives work on other threads real time to finish before the next poll.
            Thread.sleep(5)
        }
    }

    /** Waits for the SDK's answer. */
    private fun <T> call(what: String, action: (NECallback<T>) -> Unit): T? {
        // Both are captured by the callback lambda: the SDK writes them when it answers, and
        // runUntil reads done on this thread.
        var done = false
        var result: T? = null
        action { code, msg, data ->
            println("$what -> code=$code msg=$msg")
            // A non-zero code throws IllegalStateException with "<what> failed" before done is
            // set, so a failed SDK call fails the test.
            check(code == 0) { "$what failed" }
            // data may be null even when code is 0, as with createRoom's Unit?.
            result = data
            done = true
        }
        runUntil { done }
        // Null after a success with no data; callers that need a value apply !!.
        return result
    }

    @Test
    fun run() {
        // Started first because its url goes into the options of initialize, and stopped last.
        val server = RoomServerStandIn.start()
        val kit = NERoomKit.instance
        // No serverConfig is passed, so by NERoomKitOptions' rule the config is fetched from
        // server.url.
        call<Unit>("initialize") { kit.initialize(RuntimeEnvironment.getApplication(), NERoomKitOptions("example-app", server.url), it) }
        call<Unit>("login") { kit.getService(NEAuthService::class.java).login("alice", "alice-token", it) }

        val rooms = kit.getService(NERoomService::class.java)
        // seatCount 4 gives the room seats; without seatInitParams every seat call below would
        // fail.
        val params = NECreateRoomParams("demo", "Demo room", 1, initialProperties = mapOf("topic" to "hello"),
            seatInitParams = NESeatInitParams(seatCount = 4))
        // createRoom's callback carries Unit?, hence call<Unit?> here.
        call<Unit?>("createRoom") { rooms.createRoom(params, NECreateRoomOptions(), it) }
        // joinRoom's data is the room's context; !! throws if it succeeded without one.
        val room: NERoomContext = call("joinRoom") { rooms.joinRoom(NEJoinRoomParams("demo", "Alice", "host"), NEJoinRoomOptions(), it) }!!
        println("members: ${(listOf(room.localMember) + room.remoteMembers).map { "${it.name} (${it.role.name})" }}")
        println("properties: ${room.roomProperties}")

        // Set by the listener and polled by runUntil below.
        var event: String? = null
        // Added before the update so the change event cannot arrive before anyone listens.
        room.addRoomListener(object : NERoomListener {
            override fun onRoomPropertiesChanged(properties: Map<String, String>) {
                event = "onRoomPropertiesChanged $properties"
            }
        })
        // Changes "topic" from its initial "hello" to "rooms", with no associated user.
        call<Unit>("updateRoomProperty") { room.updateRoomProperty("topic", "rooms", null, it) }
        // The event can come after the call's own callback, so it is waited for separately.
        runUntil { event != null }
        println("event: $event")

        call<Unit>("submitSeatRequest") { room.seatController.submitSeatRequest(it) }
        // Printed as seatIndex:user, with "-" for a seat nobody holds.
        val seats = call("getSeatInfo") { room.seatController.getSeatInfo(it) }!!
        println("seats: ${seats.seatItems.map { "${it.seatIndex}:${it.user ?: "-"}" }}")
        // Joined after the room itself, and before any audio call.
        call<Unit>("joinRtcChannel") { room.rtcController.joinRtcChannel(it) }
        call<Unit>("unmuteMyAudio") { room.rtcController.unmuteMyAudio(it) }
        call<Unit>("muteMyAudio") { room.rtcController.muteMyAudio(it) }
        // Reads the local member's audio state after the unmute and mute above.
        println("audio on: ${room.localMember.isAudioOn}")

        // Leaves while the server is still running, so the leave request can be answered before
        // stop.
        call<Unit>("leaveRoom") { room.leaveRoom(it) }
        server.stop()
    }
}
