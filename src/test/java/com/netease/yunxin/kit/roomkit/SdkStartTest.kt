/*
 * Checks SDK start-up and login against the test server: initialise must reach a running server
 * before room calls work, and login state decides whether rooms can be created and which events
 * auth listeners receive. Each test starts its own server and stops it in a finally block.
 */
package com.netease.yunxin.kit.roomkit

import com.netease.yunxin.kit.roomkit.RoomKitTestSupport.authService
import com.netease.yunxin.kit.roomkit.RoomKitTestSupport.await
import com.netease.yunxin.kit.roomkit.RoomKitTestSupport.createRoom
import com.netease.yunxin.kit.roomkit.RoomKitTestSupport.idleUntil
import com.netease.yunxin.kit.roomkit.RoomKitTestSupport.initialize
import com.netease.yunxin.kit.roomkit.api.NERoomKit
import com.netease.yunxin.kit.roomkit.api.service.NEAuthEvent
import com.netease.yunxin.kit.roomkit.api.service.NEAuthListener
import com.netease.yunxin.kit.roomkit.stub.server.RoomServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SdkStartTest {

    @Test
    fun initialiseFetchesTheConfigAndRoomCallsWaitForIt() {
        // A server started and then stopped leaves an address where nothing answers, so initialise
        // fails.
        val gone = RoomServerStandIn.start().also { it.stop() }
        assertNotEquals(0, initialize(gone).code)
        assertFalse(NERoomKit.instance.isInitialized)
        // Room calls before a successful initialise answer -1.
        assertEquals(-1, createRoom("early").code)

        val server = RoomServerStandIn.start()
        try {
            assertEquals(0, initialize(server).code)
            assertTrue(NERoomKit.instance.isInitialized)
        } finally {
            server.stop()
        }
    }

    @Test
    fun loginNeedsATokenAndTellsAuthListeners() {
        val server = RoomServerStandIn.start()
        try {
            initialize(server)
            val events = mutableListOf<NEAuthEvent>()
            val listener = NEAuthListener { events += it }
            authService.addAuthListener(listener)
            assertEquals(0, await<Unit> { authService.login("alice", "token-alice", it) }.code)
            assertEquals(0, createRoom("r-login").code)
            assertEquals(0, await<Unit> { authService.logout(it) }.code)
            // After logout, creating a room is refused with 401.
            assertEquals(401, createRoom("r-logout").code)
            assertEquals(0, await<Unit> { authService.login("alice", "token-alice", it) }.code)
            // a refused login leaves the current one as it was: the kick still reaches the listeners
            assertEquals(302, await<Unit> { authService.login("alice", "", it) }.code)
            // The server kicks alice's IM session; this arrives as the fourth event, KICK_OUT.
            server.kickIm("alice")
            idleUntil { events.size == 4 }
            authService.removeAuthListener(listener)
            assertEquals(listOf(NEAuthEvent.LOGGED_IN, NEAuthEvent.LOGGED_OUT, NEAuthEvent.LOGGED_IN, NEAuthEvent.KICK_OUT), events)
        } finally {
            server.stop()
        }
    }
}
