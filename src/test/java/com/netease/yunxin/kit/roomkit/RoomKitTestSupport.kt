package com.netease.yunxin.kit.roomkit

import android.os.Looper
import com.netease.yunxin.kit.roomkit.api.NECallback
import com.netease.yunxin.kit.roomkit.api.NERoomContext
import com.netease.yunxin.kit.roomkit.api.NERoomKit
import com.netease.yunxin.kit.roomkit.api.NERoomKitOptions
import com.netease.yunxin.kit.roomkit.api.service.NEAuthService
import com.netease.yunxin.kit.roomkit.api.service.NECreateRoomOptions
import com.netease.yunxin.kit.roomkit.api.service.NECreateRoomParams
import com.netease.yunxin.kit.roomkit.api.service.NEJoinRoomOptions
import com.netease.yunxin.kit.roomkit.api.service.NEJoinRoomParams
import com.netease.yunxin.kit.roomkit.api.service.NERoomService
import com.netease.yunxin.kit.roomkit.api.service.NESeatInitParams
import com.netease.yunxin.kit.roomkit.stub.server.RoomServerStandIn
import java.time.Duration
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A callback's answer. */
data class Answer<T>(val code: Int, val msg: String?, val data: T?)

/** The set-up the SDK's tests share: the server stand-in, an initialised SDK, a logged-in user. */
object RoomKitTestSupport {
    val roomService: NERoomService get() = NERoomKit.instance.getService(NERoomService::class.java)
    val authService: NEAuthService get() = NERoomKit.instance.getService(NEAuthService::class.java)

    /** Runs the main looper (and its clock) until [done], for at most 10 s. */
    fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    /** Runs the main looper for [millis] of its clock, letting pushes arrive meanwhile. */
    fun idleFor(millis: Long) {
        repeat((millis / 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    fun <T> await(call: (NECallback<T>) -> Unit): Answer<T> {
        var answer: Answer<T>? = null
        call { code, msg, data -> answer = Answer(code, msg, data) }
        idleUntil { answer != null }
        return answer!!
    }

    fun initialize(server: RoomServerStandIn): Answer<Unit> = await {
        NERoomKit.instance.initialize(RuntimeEnvironment.getApplication(), NERoomKitOptions("test-app", server.url), it)
    }

    /** Starts a server stand-in, initialises the SDK on it and logs [user] in. */
    fun start(user: String = "alice"): RoomServerStandIn {
        val server = RoomServerStandIn.start()
        assertEquals(0, initialize(server).code)
        assertEquals(0, await<Unit> { authService.login(user, "token-$user", it) }.code)
        return server
    }

    /**
     * Logs out, which ends the rooms the test left and so their collection of pushed events (a
     * collection left waiting on a cleared main looper would hold the pushes back), then stops [server].
     */
    fun stop(server: RoomServerStandIn) {
        await<Unit> { authService.logout(it) }
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
    }

    fun createRoom(roomUuid: String, seats: NESeatInitParams? = null, templateId: Int = 1): Answer<Unit?> = await {
        roomService.createRoom(
            NECreateRoomParams(roomUuid, "room $roomUuid", templateId, initialProperties = mapOf("topic" to "kotlin"), seatInitParams = seats),
            NECreateRoomOptions(), it
        )
    }

    fun join(roomUuid: String, role: String = "host", name: String = "Alice"): Answer<NERoomContext?> = await {
        roomService.joinRoom(NEJoinRoomParams(roomUuid, name, role), NEJoinRoomOptions(), it)
    }

    /** Creates [roomUuid] and joins it as [role]. */
    fun createAndJoin(roomUuid: String, role: String = "host", seats: NESeatInitParams? = null): NERoomContext {
        assertEquals(0, createRoom(roomUuid, seats).code)
        return join(roomUuid, role).data!!
    }
}
