// A STAND-IN for the room server (and its IM push), NOT the real server: an in-memory HTTP server
// started in-process by tests and the example. It serves the paths of the SDK's Retrofit interfaces
// (impl.repository) and the IM paths of the IM client stand-in (stubs/sdk/.../stub/im/IMClient.kt),
// with state computed from the requests.
package com.netease.yunxin.kit.roomkit.stub.server

import com.google.gson.*
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.*
import java.util.Base64
import java.util.UUID
import java.util.concurrent.*
import java.util.zip.GZIPOutputStream

/**
 * The room server stand-in: [start] it, give [url] to `NERoomKitOptions.serverUrl`, [stop] it after.
 * Rooms come from the templates of `stubs/server/template.json`; role "host" has the host rights.
 * Every answer is an NEResult body with HTTP status 200. Codes:
 *
 * | code | meaning |
 * |------|---------|
 * | 0    | success |
 * | 302  | invalid token (`im/login` with an empty user or token) |
 * | 400  | bad request (malformed body, missing field, reserved key) |
 * | 401  | unauthorized (user not logged in, or not with this token) |
 * | 403  | not allowed (host-only call; observer doing a member call; role may not publish) |
 * | 404  | no such path |
 * | 1002 | room exists / 1003 unknown template / 1004 room gone (unknown or ended) |
 * | 1005 | role not in the template, or the observer role outside `observe` |
 * | 1006 | role full (template `limit`) |
 * | 1007 | room locked ("lock" = 1): only users already in the room may join |
 * | 1008 | wrong password / 1009 another member shares the screen / 1012 no such property |
 * | 1021 | the caller is not a member / 1022 the target user is not a member |
 * | 1030 | live already started / 1031 live not started |
 * | 1300 | seats not supported (no "roomSeat") |
 * | 1301 | seat index out of range (seats are numbered from 1) |
 * | 1302 | seat taken or waiting / 1303 seat closed |
 * | 1304 | not a seat manager (the creator, hosts and appointed managers are) |
 * | 1305 | no such seat request, invitation or manager |
 * | 1306 | already on a seat, or a request / invitation is pending |
 * | 1307 | not on (that) seat / 1308 no free seat |
 * | 1501 | outdated stream action (header `sequence` below the last one seen; nothing changed) |
 *
 * Seat status: 0 free, 1 waiting, 2 taken, -1 closed; onSeatType 1 by request, 2 by invitation.
 * Leave reason types: LEAVE_BY_SELF, KICK_OUT, SELF_KICK (the user joined from another device; names
 * the old one; a join from the same device just replaces the record), CHANGE_TO_OBSERVER.
 */
class RoomServerStandIn private constructor(private val templates: JsonObject) {

    companion object {
        const val OBSERVER = "2E57BC78A5854B26AD3C"
        const val HOST = "host"
        private const val FREE = 0
        private const val WAITING = 1
        private const val TAKEN = 2
        private const val CLOSED = -1
        private val SYSTEM_KEYS = setOf("chatroom", "roomSeat", "live", "rtc")

        /** Starts a stand-in on 127.0.0.1 and a free port, with the templates of [templateFile]. */
        @JvmStatic
        fun start(templateFile: File = File("stubs/server/template.json")): RoomServerStandIn =
            RoomServerStandIn(JsonParser.parseString(templateFile.readText()).asJsonObject).apply { open() }
    }

    private class Refusal(val code: Int, msg: String) : Exception(msg)

    private class Member(
        val uuid: String, var name: String, val icon: String?, var role: String,
        val rtcUid: String, val deviceId: String?,
    ) {
        val streams = linkedSetOf<String>()
        val streamSeq = mutableMapOf<String, Int>()
        val props = linkedMapOf<String, JsonObject>()
        var inRtc = false
        var inChatroom = false
        var nickname: String? = null
        var tags: JsonElement? = null
    }

    private class Seat(val index: Int) {
        var status = FREE
        var user: String? = null
        var type: Int? = null
        var updated = 0L
    }

    private class Room(
        val uuid: String, val name: String, val password: String?, val creator: String, val appKey: String,
        val template: JsonObject, val archiveId: String, val rtcCid: String?, val chatroomId: String?,
    ) {
        val created = System.currentTimeMillis()
        var endAt = 0L
        var ended = false
        var seq = 0
        val log = ArrayDeque<JsonObject>()
        val members = linkedMapOf<String, Member>()
        val observers = linkedMapOf<String, Member>()
        val rtcUids = mutableMapOf<String, String>()
        val props = linkedMapOf<String, JsonObject>()
        val propOwners = mutableMapOf<String, String>()
        var seatInit = false
        var applyMode = 1
        var inviteMode = 1
        val seats = mutableListOf<Seat>()
        val managers = mutableListOf<String>()
        val requests = linkedMapOf<String, Int>()
        val invitations = linkedMapOf<String, Int>()
        var live: JsonObject? = null
        var livePassword: String? = null
    }

    private class ImStream(val user: String, val deviceId: String?, val exchange: HttpExchange) {
        val done = CountDownLatch(1)
        var dead = false
    }

    /** One request: its headers, path arguments ([r] is the room of the first), body and query. */
    private inner class Call(h: Headers, val args: List<String>, val body: JsonObject, val query: Map<String, String>) {
        val user: String = h.getFirst("user").orEmpty()
        val token: String? = h.getFirst("token")
        val deviceId: String? = h.getFirst("DeviceId")
        val appKey: String = h.getFirst("AppKey").orEmpty()
        val sequence: Int? = h.getFirst("sequence")?.toInt()
        val r: Room by lazy { rooms[args[0]]?.takeIf { !it.ended } ?: refuse(1004, "room gone") }

        /** The caller as a normal member. */
        val me: Member get() = r.members[user] ?: refuse(if (user in r.observers) 403 else 1021, "not a member")
    }

    private val gson = Gson()
    private val lock = Any()
    private val logins = mutableMapOf<String, String>()
    private val rooms = mutableMapOf<String, Room>()
    private val streams = mutableListOf<ImStream>()
    private val holds = mutableMapOf<Pair<String, String>, MutableList<JsonObject>>()
    private var counter = 0
    private var nextRtcUid = 10000L
    private var lastStamp = 0L
    private val daemons = ThreadFactory { Thread(it, "room-server-stand-in").apply { isDaemon = true } }
    private val pool = Executors.newCachedThreadPool(daemons)
    private val scheduler = Executors.newSingleThreadScheduledExecutor(daemons)
    private lateinit var http: HttpServer

    /** The base URL, "http://127.0.0.1:PORT/". */
    lateinit var url: String
        private set

    /** `eventBuffMillis` of the rooms (0: the SDK fetches at once on a gap). */
    @Volatile
    var eventBuffMillis = 0L

    /** Numbered events a room keeps for the incremental fetch; an older `nextSequence` gets a snapshot. */
    @Volatile
    var keptEvents = 100

    /** The next this many stream changes are refused with code 500 (a server fault); nothing changes. */
    @Volatile
    var streamFaults = 0

    private fun open() {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.executor = pool
        http.createContext("/") { handle(it) }
        http.start()
        url = "http://127.0.0.1:${http.address.port}/"
    }

    /** Ends the IM streams and the server. */
    fun stop() {
        synchronized(lock) { streams.toList().forEach { endStream(it, kicked = false) } }
        http.stop(0)
        pool.shutdownNow()
        scheduler.shutdownNow()
    }

    // ---- test hooks (plain calls, not HTTP) ----

    /** Sends "kicked" on the user's IM streams, ends them and forgets the login (REST calls get 401). */
    fun kickIm(userUuid: String) = synchronized(lock) {
        logins.remove(userUuid)
        streamsOf(userUuid).forEach { endStream(it, kicked = true) }
    }

    /** Ends the user's IM streams as a network break would; the IM client reconnects. */
    fun breakIm(userUuid: String) = synchronized(lock) { streamsOf(userUuid).forEach { endStream(it, kicked = false) } }

    /** ROOM_CLOSED with reason CLOSE_BY_BACKEND. */
    fun endRoomByBackend(roomUuid: String) = synchronized(lock) { close(hookRoom(roomUuid), "CLOSE_BY_BACKEND") }

    /** Pushes ROOM_REMAINING_SECONDS_RENEW; the room ends with END_OF_LIFE when that time is up. */
    fun renewRoom(roomUuid: String, remainingSeconds: Long) {
        synchronized(lock) {
            val r = hookRoom(roomUuid)
            val now = System.currentTimeMillis()
            r.endAt = now + remainingSeconds * 1000
            emit(r, 14, "timestamp" to now, "renewData" to obj("remainingSeconds" to remainingSeconds))
            scheduleEnd(r)
        }
    }

    /** Holds back the room's pushes to the user (the events still enter the room's log). */
    fun holdEventsFor(userUuid: String, roomUuid: String) {
        synchronized(lock) { holds.getOrPut(userUuid to roomUuid) { mutableListOf() } }
    }

    /** Stops holding; the held events are pushed now (late, last first when [reversed]) when [deliver], else dropped. */
    fun releaseEventsFor(userUuid: String, roomUuid: String, deliver: Boolean = true, reversed: Boolean = false) =
        synchronized(lock) {
            val held = holds.remove(userUuid to roomUuid)?.takeIf { deliver }.orEmpty()
            (if (reversed) held.asReversed() else held).forEach { push(userUuid, roomUuid, it) }
        }

    /** Pushes the snapshot (Base64 of gzip) in an event of type 0 with the current sequence, to [userUuid] or all. */
    fun pushSnapshot(roomUuid: String, userUuid: String? = null) = synchronized(lock) {
        val r = hookRoom(roomUuid)
        val zip = ByteArrayOutputStream()
        GZIPOutputStream(zip).use { it.write(gson.toJson(snapshot(r)).toByteArray()) }
        val snapshot = Base64.getEncoder().encodeToString(zip.toByteArray())
        val ev = obj("type" to 0, "roomUuid" to r.uuid, "sequence" to r.seq, "snapshot" to snapshot)
        (userUuid?.let(::listOf) ?: recipients(r)).forEach { push(it, r.uuid, ev) }
    }

    /** The RoomMember JSON of a member or observer, with "chatroomNickname" and "chatroomTags"; null if not in. */
    fun memberOf(roomUuid: String, userUuid: String): JsonObject? = synchronized(lock) {
        val r = rooms[roomUuid] ?: return null
        val m = r.members[userUuid] ?: r.observers[userUuid] ?: return null
        memberJson(r, m).apply { add("chatroomNickname", gson.toJsonTree(m.nickname)); add("chatroomTags", m.tags) }
    }

    /**
     * Acts as [user] over plain HTTP, e.g. `call("POST", "rooms/r1/join/v2", "bob", mapOf(...))`; answers the
     * NEResult JSON. A user not logged in yet is logged in with the token "token-<user>".
     */
    fun call(
        method: String, path: String, user: String, body: Any? = null,
        deviceId: String = "device-$user", appKey: String = "test-app",
    ): JsonObject {
        val token = synchronized(lock) { logins.getOrPut(user) { "token-$user" } }
        val c = URI(url + path).toURL().openConnection() as HttpURLConnection
        c.requestMethod = method
        mapOf("AppKey" to appKey, "user" to user, "token" to token, "DeviceId" to deviceId)
            .forEach(c::setRequestProperty)
        if (body != null) {
            c.doOutput = true
            c.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
        }
        return c.inputStream.use { JsonParser.parseString(it.readBytes().decodeToString()).asJsonObject }
    }

    private fun hookRoom(roomUuid: String) = rooms[roomUuid]?.takeIf { !it.ended } ?: error("no open room $roomUuid")

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        val t0 = System.currentTimeMillis()
        try {
            val path = ex.requestURI.rawPath.removePrefix("/")
            if (ex.requestMethod == "GET" && path == "im/stream") return openStream(ex)
            val text = ex.requestBody.readBytes().decodeToString()
            val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
            val query = ex.requestURI.rawQuery.orEmpty().split("&").map { it.split("=", limit = 2) }
                .filter { it.size == 2 }.associate { decode(it[0]) to decode(it[1]) }
            val data = synchronized(lock) {
                val (handler, args) = routes.entries.firstNotNullOfOrNull { (key, handler) ->
                    val match = Regex(key.replace("{}", "([^/]+)")).matchEntire("${ex.requestMethod} $path")
                    match?.let { handler to it.groupValues.drop(1).map(::decode) }
                } ?: refuse(404, "no such path")
                if (path != "apps/config" && path != "im/login") authorized(ex)
                handler(Call(ex.requestHeaders, args, body, query))
            }
            reply(ex, 0, "success", data, t0)
        } catch (e: Refusal) {
            reply(ex, e.code, e.message.orEmpty(), null, t0)
        } catch (e: RuntimeException) {
            reply(ex, 400, "bad request: $e", null, t0)
        }
    }

    private fun reply(ex: HttpExchange, code: Int, msg: String, data: Any?, t0: Long) {
        val now = System.currentTimeMillis()
        val result = obj(
            "code" to code, "msg" to msg, "requestId" to "${UUID.randomUUID()}", "ts" to now, "cost" to now - t0,
            "data" to data?.takeIf { it != Unit },
        )
        val bytes = gson.toJson(result).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun decode(s: String): String = URLDecoder.decode(s, Charsets.UTF_8)

    private fun authorized(ex: HttpExchange): String {
        val user = ex.requestHeaders.getFirst("user")
        val token = ex.requestHeaders.getFirst("token")
        if (user.isNullOrEmpty() || token.isNullOrEmpty() || logins[user] != token) refuse(401, "unauthorized")
        return user
    }

    /** "METHOD path" ({} matches one path segment) to its handler. */
    private val routes = mapOf<String, Call.() -> Any?>(
        "GET apps/config" to {
            val rtc = obj("channelServer" to "${url}rtc", "statisticsServer" to "${url}stats", "roomServer" to url)
            obj("rtcServerConfig" to rtc)
        },
        "POST im/login" to {
            if (user.isEmpty() || token.isNullOrEmpty()) refuse(302, "invalid token")
            logins[user] = token
            streamsOf(user).filter { it.deviceId != deviceId }.forEach { endStream(it, kicked = true) }
        },
        "POST im/logout" to { logins.remove(user); streamsOf(user).forEach { endStream(it, kicked = false) } },
        "POST im/chatrooms/{}/nickname" to { chatroomMember().nickname = body.str("nickname") ?: bad("name"); null },
        "POST im/chatrooms/{}/tags" to { chatroomMember().tags = body.get("tags") ?: bad("tags"); null },
        "PUT rooms/{}" to { createRoom() },
        "DELETE rooms/{}" to { if (me.role != HOST) refuse(403, "host only"); close(r, "CLOSE_BY_MEMBER") },
        "POST rooms/{}/join" to { join(v2 = false) },
        "POST rooms/{}/join/v2" to { join(v2 = true) },
        "POST rooms/{}/observe" to { observe() },
        "POST rooms/{}/members/{}/handover" to { handOver() },
        "POST rooms/{}/members/{}" to { changeMemberInfo() },
        "DELETE rooms/{}/members/{}" to { deleteMember() },
        "PUT rooms/{}/members/{}/properties/{}" to { memberProperty(body.get("value") ?: bad("value")) },
        "DELETE rooms/{}/members/{}/properties/{}" to { memberProperty(null) },
        "GET rooms/{}/snapshot" to { inRoom(); snapshot(r) },
        "GET rooms/{}/events" to { events() },
        "PUT rooms/{}/members/{}/streams/{}" to { stream(on = true) },
        "DELETE rooms/{}/members/{}/streams/{}" to { stream(on = false) },
        "PUT rooms/{}/properties/{}" to { roomProperty(body.get("value") ?: bad("value")) },
        "DELETE rooms/{}/properties/{}" to { roomProperty(null) },
        "GET rooms/{}/template" to { templateResult(r) },
        "POST rooms/{}/live" to { live(start = true) },
        "PUT rooms/{}/live" to { live(start = false) },
        "DELETE rooms/{}/live" to { live(start = null) },
        "POST rooms/{}/rtc/join" to { rtc(join = true) },
        "POST rooms/{}/rtc/leave" to { rtc(join = false) },
        "PUT rooms/{}/seats" to { resizeSeats(body.int("seatCount")?.takeIf { it > 0 } ?: bad("seatCount")) },
        "DELETE rooms/{}/seats" to { resizeSeats(0) },
        "GET rooms/{}/seats" to {
            seats()
            obj("creator" to r.creator, "managers" to r.managers, "seatItems" to items(r))
        },
        "GET rooms/{}/seats/requests" to { pending(r.requests) },
        "GET rooms/{}/seats/invitations" to { pending(r.invitations) },
        "POST rooms/{}/seats/state" to { seatState() },
        "POST rooms/{}/seats/managers" to { seatManager() },
        "POST rooms/{}/seats/user-action" to { userSeatAction() },
        "POST rooms/{}/seats/host-action" to { hostSeatAction() },
        "POST rooms/{}/seats/{}/move" to { moveSeat(args[1].toInt()) },
    )

    // ---- IM ----

    private fun streamsOf(user: String) = streams.filter { it.user == user }

    private fun openStream(ex: HttpExchange) {
        val s = synchronized(lock) {
            val user = try {
                authorized(ex)
            } catch (e: Refusal) {
                return reply(ex, e.code, e.message.orEmpty(), null, System.currentTimeMillis())
            }
            ex.responseHeaders.add("Content-Type", "application/x-ndjson")
            ex.sendResponseHeaders(200, 0)
            val s = ImStream(user, ex.requestHeaders.getFirst("DeviceId"), ex)
            val older = streamsOf(user).filter { it.deviceId == s.deviceId }
            streams += s
            older.forEach { endStream(it, kicked = false) }
            rooms.values.filter { !it.ended }.forEach { r ->
                r.members[user]?.takeIf { !it.inChatroom }?.let { it.inChatroom = true; emit(r, 24, refs(r, user)) }
            }
            s
        }
        s.done.await()
    }

    private fun write(s: ImStream, line: JsonObject) {
        if (s.dead) return
        try {
            s.exchange.responseBody.apply { write((gson.toJson(line) + "\n").toByteArray()); flush() }
        } catch (e: IOException) {
            s.dead = true
            scheduler.execute { synchronized(lock) { endStream(s, kicked = false) } }
        }
    }

    /** Ends a stream; when it was the user's last one, the user leaves the chatrooms. */
    private fun endStream(s: ImStream, kicked: Boolean) {
        if (!streams.remove(s)) return
        if (kicked) write(s, obj("kind" to "kicked"))
        s.dead = true
        runCatching { s.exchange.close() }
        s.done.countDown()
        if (streamsOf(s.user).isNotEmpty()) return
        rooms.values.filter { !it.ended }.forEach { r ->
            r.members[s.user]?.takeIf { it.inChatroom }?.let { it.inChatroom = false; emit(r, 25, refs(r, s.user)) }
        }
    }

    private fun Call.chatroomMember(): Member {
        val room = rooms.values.firstOrNull { it.chatroomId == args[0] && !it.ended } ?: refuse(1004, "room gone")
        return room.members[user] ?: room.observers[user] ?: refuse(1021, "not a member")
    }

    // ---- events ----

    private fun recipients(r: Room) = r.members.keys + r.observers.keys

    /** Pushes an event to everyone in the room and [extra]; a [sequenced] one is numbered and logged first. */
    private fun emit(
        r: Room, type: Int, vararg fields: Pair<String, Any?>,
        sequenced: Boolean = true, extra: Set<String> = emptySet(),
    ) {
        val ev = obj("type" to type, "roomUuid" to r.uuid, *fields)
        if (sequenced) {
            ev.addProperty("sequence", ++r.seq)
            r.log.addLast(ev)
            while (r.log.size > keptEvents.coerceAtLeast(0)) r.log.removeFirst()
        }
        (recipients(r) + extra).forEach { push(it, r.uuid, ev) }
    }

    private fun push(user: String, roomUuid: String, ev: JsonObject) {
        holds[user to roomUuid]?.let { it += ev; return }
        streamsOf(user).forEach { write(it, obj("kind" to "event", "event" to ev)) }
    }

    private fun Call.events(): JsonObject {
        inRoom()
        val next = query["nextSequence"]?.toIntOrNull() ?: bad("nextSequence")
        val first = r.log.firstOrNull()?.int("sequence") ?: (r.seq + 1)
        return if (next > r.seq + 1 || next < first) obj("snapshot" to snapshot(r))
        else obj("replayEvents" to arr(r.log.filter { it.int("sequence")!! >= next }))
    }

    private fun close(r: Room, reason: String) {
        emit(r, 12, detail("reason" to reason), sequenced = false)
        r.ended = true
    }

    private fun scheduleEnd(r: Room) = scheduler.schedule({
        synchronized(lock) { if (!r.ended && System.currentTimeMillis() >= r.endAt) close(r, "END_OF_LIFE") }
    }, r.endAt - System.currentTimeMillis(), TimeUnit.MILLISECONDS)

    // ---- JSON of the state ----

    private fun ref(r: Room, user: String) = obj("userUuid" to user, "rtcUid" to r.rtcUids[user])

    private fun detail(vararg pairs: Pair<String, Any?>) = "detail" to obj(*pairs)

    private fun refs(r: Room, user: String) = detail("members" to arr(listOf(ref(r, user))))

    private fun memberJson(r: Room, m: Member, own: Boolean = false) = obj(
        "userUuid" to m.uuid, "userName" to m.name, "userIcon" to m.icon, "role" to m.role,
        "streams" to JsonObject().apply { m.streams.forEach { add(it, obj("value" to 1)) } },
        "properties" to JsonObject().apply {
            add("states", obj("isInRtcChannel" to m.inRtc, "isInChatroom" to m.inChatroom))
            m.props.forEach { (k, v) -> add(k, v) }
        },
        "rtcUid" to m.rtcUid, "clientType" to "ANDROID",
        "rtcKey" to r.appKey.takeIf { own && r.rtcCid != null },
        "rtcToken" to newToken().takeIf { own && r.rtcCid != null && m.role != OBSERVER },
    )

    private fun membersJson(r: Room) = arr(r.members.values.map { memberJson(r, it) })

    private fun seatProperty(r: Room) =
        obj("init" to r.seatInit, "seatCount" to r.seats.size, "applyMode" to r.applyMode, "inviteMode" to r.inviteMode)

    private fun roomProperties(r: Room) = JsonObject().apply {
        r.props.forEach { (k, v) -> add(k, v) }
        r.chatroomId?.let { add("chatroom", obj("chatroomId" to it)) }
        add("rtc", obj("startTime" to r.created))
        if (r.seatInit) add("roomSeat", seatProperty(r))
        r.live?.let { add("live", it) }
    }

    private fun templateResult(r: Room) =
        obj("roles" to r.template["roles"], "permissions" to r.template["permissions"])

    private fun roomDetail(r: Room) = obj(
        "roomUuid" to r.uuid, "roomName" to r.name, "password" to r.password, "rtcCid" to r.rtcCid,
        "remainingSeconds" to ((r.endAt - System.currentTimeMillis() + 999) / 1000).coerceAtLeast(0),
        "eventBuffMillis" to eventBuffMillis, "livePassword" to r.livePassword, "properties" to roomProperties(r),
        "roomArchiveId" to r.archiveId, "config" to templateResult(r),
    )

    private fun snapshot(r: Room) =
        obj("sequence" to r.seq, "snapshot" to obj("room" to roomDetail(r), "members" to membersJson(r)))

    // ---- rooms and members ----

    private fun Call.inRoom() {
        if (user !in r.members && user !in r.observers) refuse(1021, "not a member")
    }

    private fun Call.target(userUuid: String = args[1]) = r.members[userUuid] ?: refuse(1022, "target not a member")

    private fun checkRole(r: Room, role: String, user: String) {
        val def = r.template.getAsJsonArray("roles").map { it.asJsonObject }.firstOrNull { it.str("name") == role }
        if (def == null || role == OBSERVER) refuse(1005, "role $role not allowed here")
        val limit = def.int("limit") ?: return
        if (r.members.values.count { it.role == role && it.uuid != user } >= limit) refuse(1006, "role $role full")
    }

    private fun entry(value: JsonElement) =
        if (value.isJsonPrimitive) obj("value" to value, "time" to System.currentTimeMillis()) else bad("value")

    private fun newToken() = "rtc-token-" + UUID.randomUUID()

    private fun Call.createRoom(): JsonObject {
        if (rooms[args[0]]?.ended == false) refuse(1002, "room exists")
        val templateId = body.int("templateId") ?: bad("templateId")
        val template = templates.get("$templateId")?.takeIf { it.isJsonObject }?.asJsonObject
            ?: refuse(1003, "unknown template")
        val resource = body.getAsJsonObject("config")?.getAsJsonObject("resource")
        val n = ++counter
        val r = Room(
            args[0], body.str("roomName") ?: args[0], body.str("password")?.takeIf { it.isNotEmpty() }, user, appKey,
            template,
            "archive-$n", "cid-$n".takeIf { resource?.get("enableRtc")?.asBoolean != false },
            "chatroom-$n".takeIf { resource?.get("enableChatRoom")?.asBoolean != false },
        )
        body.getAsJsonObject("properties")?.entrySet()?.forEach { (key, v) ->
            val p = v.asJsonObject
            if (key == "roomSeat") {
                repeat(p.int("seatCount") ?: 0) { r.seats += Seat(it + 1) }
                r.seatInit = r.seats.isNotEmpty()
                r.applyMode = p.int("applyMode") ?: 1
                r.inviteMode = p.int("inviteMode") ?: 1
            } else if (key !in SYSTEM_KEYS) {
                r.props[key] = entry(p.get("value") ?: bad("value"))
            }
        }
        r.endAt = r.created + (template.int("durationSeconds") ?: 86400) * 1000L
        rooms[r.uuid] = r
        scheduleEnd(r)
        return obj("roomArchiveId" to r.archiveId)
    }

    /** The caller's new record; a user keeps one rtcUid per room. Users not in the room must pass lock and password. */
    private fun Call.newMember(role: String): Member {
        if (user !in r.members && user !in r.observers) {
            if (r.props["lock"]?.str("value") == "1") refuse(1007, "room locked")
            if (r.password != null && body.str("password") != r.password) refuse(1008, "wrong password")
        }
        val rtcUid = r.rtcUids.getOrPut(user) { "${++nextRtcUid}" }
        val m = Member(user, body.str("userName") ?: user, body.str("avatar"), role, rtcUid, deviceId)
        body.getAsJsonObject("properties")?.entrySet()?.forEach { (k, v) ->
            m.props[k] = entry(v.asJsonObject.get("value") ?: bad("value"))
        }
        return m
    }

    private fun Call.join(v2: Boolean): JsonObject {
        val role = body.str("role") ?: bad("role")
        checkRole(r, role, user)
        val m = newMember(role)
        r.observers.remove(user)
        r.members[user]?.takeIf { it.deviceId != deviceId }?.let { removeMember(r, it, user, "SELF_KICK") }
        m.inChatroom = streamsOf(user).isNotEmpty()
        r.members[user] = m
        emit(r, 20, detail("members" to arr(listOf(memberJson(r, m)))))
        if (m.inChatroom) emit(r, 24, refs(r, user))
        val own = memberJson(r, m, own = true)
        return if (v2) obj("room" to roomDetail(r), "members" to membersJson(r), "member" to own, "sequence" to r.seq)
        else obj("member" to own, "room" to roomDetail(r))
    }

    private fun Call.observe(): JsonObject {
        val m = newMember(OBSERVER)
        r.members[user]?.let { removeMember(r, it, user, "CHANGE_TO_OBSERVER") }
        r.observers[user] = m
        return obj("member" to memberJson(r, m, own = true), "room" to roomDetail(r))
    }

    /** The member leaves its seat, and the room properties tied to it go too. */
    private fun removeMember(r: Room, m: Member, operator: String, type: String) {
        r.members.remove(m.uuid)
        val reason = obj("deviceId" to m.deviceId, "type" to type)
        val info = obj("userUuid" to m.uuid, "rtcUid" to m.rtcUid, "reason" to reason)
        emit(r, 21, detail("members" to arr(listOf(info)), "operator" to ref(r, operator)), extra = setOf(m.uuid))
        r.managers.remove(m.uuid)
        val seats = listOfNotNull(seatOf(r, m.uuid)) +
            listOfNotNull(r.requests.remove(m.uuid), r.invitations.remove(m.uuid)).map { r.seats[it - 1] }
        seats.forEach { it.set(FREE, null) }
        if (seats.isNotEmpty()) seatList(r)
        r.propOwners.filterValues { it == m.uuid }.keys.forEach { deleteRoomProperty(r, it, operator) }
    }

    private fun Call.deleteMember() {
        if (args[1] == user && user !in r.members && r.observers.remove(user) != null) return
        val op = me
        val m = target()
        if (m !== op && op.role != HOST) refuse(403, "only the host kicks")
        removeMember(r, m, user, if (m === op) "LEAVE_BY_SELF" else "KICK_OUT")
    }

    private fun Call.changeMemberInfo() {
        val op = me
        val m = target()
        val name = body.str("userName")
        val role = body.str("role")
        if (name == null && role == null) bad("userName or role")
        if (name != null && m !== op && op.role != HOST) refuse(403, "only the host renames others")
        if (role != null && op.role != HOST) refuse(403, "only the host changes roles")
        role?.let { checkRole(r, it, m.uuid) }
        name?.let { m.name = it; emit(r, 27, detail("member" to ref(r, m.uuid), "userName" to it)) }
        role?.let { m.role = it; emit(r, 26, detail("member" to ref(r, m.uuid), "role" to it)) }
    }

    /** The target becomes host and the caller takes the target's role. */
    private fun Call.handOver() {
        val op = me
        if (op.role != HOST) refuse(403, "only the host hands over")
        val m = target()
        if (m === op) bad("userUuid")
        op.role = m.role.also { m.role = HOST }
        listOf(m, op).forEach { emit(r, 26, detail("member" to ref(r, it.uuid), "role" to it.role)) }
    }

    private fun Call.memberProperty(value: JsonElement?) {
        val op = me
        val m = target()
        val key = args[2]
        if (m !== op && op.role != HOST) refuse(403, "only the host edits others' properties")
        if (value != null) {
            if (key == "states") bad("key")
            val e = entry(value)
            m.props[key] = e
            emit(r, 28, detail("operated" to ref(r, m.uuid), "properties" to obj(key to e)))
        } else {
            m.props.remove(key) ?: refuse(1012, "no such property")
            emit(r, 29, detail("operated" to ref(r, m.uuid), "key" to key))
        }
    }

    /** `associatedUserUuid` ties the property to a member: it is deleted when that member leaves. */
    private fun Call.roomProperty(value: JsonElement?) {
        val key = args[1]
        if (key in SYSTEM_KEYS) bad("key")
        if (me.role != HOST && key == "lock") refuse(403, "only the host locks")
        if (value == null) {
            if (key !in r.props) refuse(1012, "no such property")
            return deleteRoomProperty(r, key, user)
        }
        val e = entry(value)
        val owner = query["associatedUserUuid"]?.also { target(it) }
        r.props[key] = e
        if (owner != null) r.propOwners[key] = owner else r.propOwners.remove(key)
        emit(r, 10, "operatorUuid" to user, detail("properties" to obj(key to e)))
    }

    private fun deleteRoomProperty(r: Room, key: String, operator: String) {
        r.props.remove(key)
        r.propOwners.remove(key)
        emit(r, 11, "operatorUuid" to operator, detail("key" to key))
    }

    /** A member may switch its own streams when its role may publish them; only a host those of others. */
    private fun Call.stream(on: Boolean) {
        if (streamFaults > 0) {
            streamFaults--
            refuse(500, "stream fault")
        }
        val op = me
        val m = target()
        val type = args[2].takeIf { it in setOf("audio", "video", "subVideo") } ?: bad("streamType")
        if (m !== op && op.role != HOST) refuse(403, "only the host changes others' streams")
        val roles = r.template.getAsJsonObject("permissions")?.getAsJsonObject("member")?.getAsJsonObject("streams")
            ?.getAsJsonObject(type)?.getAsJsonArray("roles")?.map { it.asString }
        if (on && !roles.isNullOrEmpty() && m.role !in roles) refuse(403, "role ${m.role} may not publish $type")
        val sharing = r.members.values.any { it !== m && type in it.streams }
        if (on && type == "subVideo" && sharing) refuse(1009, "screen shared by another")
        sequence?.let { s ->
            if (s < (m.streamSeq[type] ?: 0)) refuse(1501, "outdated stream action")
            m.streamSeq[type] = s
        }
        val who = arrayOf("member" to ref(r, m.uuid), "operator" to ref(r, op.uuid))
        if (on && m.streams.add(type)) emit(r, 30, detail(*who, "streams" to obj(type to obj("value" to 1))))
        if (!on && m.streams.remove(type)) emit(r, 31, detail(*who, "streamType" to type))
    }

    /** Join answers a fresh RTC token; leaving the channel also resets the member's streams. */
    private fun Call.rtc(join: Boolean): String? {
        val m = me
        if (r.rtcCid == null) refuse(403, "the room has no RTC")
        if (join) {
            if (!m.inRtc) emit(r, 22, refs(r, user))
            m.inRtc = true
            return newToken()
        }
        if (m.inRtc) {
            m.inRtc = false
            emit(r, 23, refs(r, user))
            if (m.streams.isNotEmpty()) m.streams.clear().also { emit(r, 32, detail("member" to ref(r, user))) }
        }
        return null
    }

    /** [start] true starts, false updates, null stops. */
    private fun Call.live(start: Boolean?): JsonObject? {
        if (me.role != HOST) refuse(403, "only the host runs the live stream")
        val started = r.live?.int("state") == 1
        if (start == true && started) refuse(1030, "live already started")
        if (start != true && !started) refuse(1031, "live not started")
        if (start == null) {
            r.live!!.addProperty("state", 2)
        } else {
            val users = body.getAsJsonArray("userUuidList") ?: JsonArray()
            users.forEach { target(it.asString) }
            val layout = body.int("liveLayout") ?: 0
            val title = body.str("title") ?: ""
            r.live = obj("title" to title, "state" to 1, "liveLayout" to layout, "userUuidList" to users)
            r.livePassword = body.str("password")
        }
        emit(r, 13, "data" to r.live)
        return r.live!!.deepCopy().apply { addProperty("password", r.livePassword) }.takeIf { start != null }
    }

    // ---- seats ----

    private fun Call.seats(manager: Boolean = false) {
        me
        if (!r.seatInit) refuse(1300, "seats not supported")
        if (manager && !isManager(r, user)) refuse(1304, "not a seat manager")
    }

    private fun isManager(r: Room, user: String) =
        user == r.creator || user in r.managers || r.members[user]?.role == HOST

    private fun seatOf(r: Room, user: String) = r.seats.firstOrNull { it.user == user && it.status == TAKEN }

    private fun Call.busy(u: String) {
        if (seatOf(r, u) != null || u in r.requests || u in r.invitations) refuse(1306, "already on a seat or asked")
    }

    /** The seat [index] (when [exact], only that one) or else the first free seat. */
    private fun Call.pickSeat(index: Int?, exact: Boolean): Seat {
        if (index != null) {
            val s = r.seats.getOrNull(index - 1) ?: refuse(1301, "seat index out of range")
            if (s.status == FREE) return s
            if (exact && s.status == CLOSED) refuse(1303, "seat closed")
            if (exact) refuse(1302, "seat taken")
        }
        return r.seats.firstOrNull { it.status == FREE } ?: refuse(1308, "no free seat")
    }

    private fun Seat.set(status: Int, user: String?, type: Int? = null) {
        this.status = status
        this.user = user
        this.type = type
        updated = maxOf(System.currentTimeMillis(), lastStamp + 1).also { lastStamp = it }
    }

    private fun Call.seatAction(cmd: Int, index: Int, u: String, operator: String, autoAgree: Boolean? = null) {
        val seatUser = obj("seatIndex" to index, "userUuid" to u, "uuid" to r.uuid)
        val data = obj("seatUser" to seatUser, "operatorUser" to obj("userUuid" to operator), "autoAgree" to autoAgree)
        emit(r, cmd, "data" to data, sequenced = false)
    }

    private fun items(r: Room) = arr(r.seats.map { s ->
        val m = s.user?.let { r.members[it] }
        obj(
            "seatIndex" to s.index, "status" to s.status, "userUuid" to s.user, "userName" to m?.name,
            "icon" to m?.icon, "onSeatType" to s.type, "updated" to s.updated,
        )
    })

    /** SEAT_LIST_CHANGE; its timestamp always grows (the SDK drops lists not newer than the last). */
    private fun seatList(r: Room) {
        lastStamp = maxOf(System.currentTimeMillis(), lastStamp + 1)
        emit(r, 111, "timestamp" to lastStamp, "data" to obj("uuid" to r.uuid, "seatList" to items(r)),
            sequenced = false)
    }

    private fun Call.pending(of: Map<String, Int>): JsonArray {
        seats()
        return arr(of.map { (u, i) ->
            obj("seatIndex" to i, "user" to u, "userName" to r.members[u]?.name, "icon" to r.members[u]?.icon)
        })
    }

    /** PUT seats (count > 0) sets the seat count; DELETE seats (count 0) removes the seats. */
    private fun Call.resizeSeats(count: Int) {
        me
        if (!isManager(r, user)) refuse(1304, "not a seat manager")
        if (count == 0 && !r.seatInit) refuse(1300, "seats not supported")
        if (r.seats.drop(count).any { it.status == TAKEN || it.status == WAITING }) refuse(1302, "seat taken")
        while (r.seats.size > count) r.seats.removeAt(r.seats.lastIndex)
        while (r.seats.size < count) r.seats += Seat(r.seats.size + 1)
        r.seatInit = count > 0
        emit(r, 10, "operatorUuid" to user, detail("properties" to obj("roomSeat" to seatProperty(r))))
        seatList(r)
    }

    private fun Call.seatState() {
        seats(manager = true)
        val list = (body.getAsJsonArray("seatIndices") ?: bad("seatIndices"))
            .map { r.seats.getOrNull(it.asInt - 1) ?: refuse(1301, "seat index out of range") }
        when (body.int("state")) {
            1 -> list.filter { it.status == CLOSED }.forEach { it.set(FREE, null) }
            -1 -> {
                if (list.any { it.status == TAKEN || it.status == WAITING }) refuse(1302, "seat taken")
                list.forEach { it.set(CLOSED, null) }
            }
            else -> bad("state")
        }
        seatList(r)
    }

    private fun Call.seatManager() {
        seats()
        if (user != r.creator && me.role != HOST) refuse(403, "only the creator or a host appoints managers")
        val u = body.str("user") ?: bad("user")
        val add = when (body.int("action")) { 1 -> true; -1 -> false; else -> bad("action") }
        if (add && u !in r.managers) r.managers += target(u).uuid
        if (!add && !r.managers.remove(u)) refuse(1305, "not a manager")
        emit(r, 110, "isAdd" to add, "data" to obj("uuid" to r.uuid, "userUuid" to u), sequenced = false)
    }

    /** Seats [u] at once when [auto] (event [doneCmd]), else keeps the seat waiting in [pending]. */
    private fun Call.offer(
        u: String, seat: Seat, cmd: Int, auto: Boolean, pending: MutableMap<String, Int>, type: Int, doneCmd: Int,
    ) {
        seatAction(cmd, seat.index, u, user)
        if (!auto) {
            seat.set(WAITING, u)
            pending[u] = seat.index
            return
        }
        seat.set(TAKEN, u, type)
        seatAction(doneCmd, seat.index, u, user, autoAgree = true)
    }

    /** Ends [u]'s pending request or invitation: seated with [type], or the seat is freed when null. */
    private fun Call.settle(pending: MutableMap<String, Int>, u: String, cmd: Int, type: Int? = null) {
        val i = pending.remove(u) ?: refuse(1305, "nothing pending")
        r.seats[i - 1].set(if (type != null) TAKEN else FREE, u.takeIf { type != null }, type)
        seatAction(cmd, i, u, user, autoAgree = type?.let { false })
    }

    /** Actions: 1 submit, 2 cancel, 3 reject invitation, 4 accept invitation, 5 leave. */
    private fun Call.userSeatAction() {
        seats()
        when (body.int("action")) {
            1 -> {
                busy(user)
                val seat = pickSeat(body.int("seatIndex"), exact = body.get("exclusive")?.asBoolean == true)
                offer(user, seat, 100, r.applyMode == 0 || isManager(r, user), r.requests, 1, 102)
            }
            2 -> settle(r.requests, user, 101)
            3 -> settle(r.invitations, user, 109)
            4 -> settle(r.invitations, user, 108, 2)
            5 -> (seatOf(r, user) ?: refuse(1307, "not on a seat"))
                .let { it.set(FREE, null); seatAction(104, it.index, user, user) }
            else -> bad("action")
        }
        seatList(r)
    }

    /** Actions of a seat manager on `user`: 1 approve, 2 invite, 3 cancel invitation, 4 reject request, 5 kick. */
    private fun Call.hostSeatAction() {
        seats(manager = true)
        val u = body.str("user") ?: bad("user")
        val index = body.int("seatIndex")
        when (body.int("action")) {
            1 -> settle(r.requests, u, 102, 1)
            2 -> {
                target(u)
                busy(u)
                offer(u, pickSeat(index, exact = true), 106, r.inviteMode == 0, r.invitations, 2, 108)
            }
            3 -> settle(r.invitations, u, 107)
            4 -> settle(r.requests, u, 103)
            5 -> (seatOf(r, u)?.takeIf { index == null || it.index == index } ?: refuse(1307, "not on that seat"))
                .let { it.set(FREE, null); seatAction(105, it.index, u, user) }
            else -> bad("action")
        }
        seatList(r)
    }

    private fun Call.moveSeat(index: Int) {
        seats()
        val from = seatOf(r, user) ?: refuse(1307, "not on a seat")
        pickSeat(index, exact = true).set(TAKEN, user, from.type)
        from.set(FREE, null)
        seatList(r)
    }

    // ---- helpers ----

    private fun refuse(code: Int, msg: String): Nothing = throw Refusal(code, msg)

    private fun bad(field: String): Nothing = refuse(400, "bad request: $field")

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
        pairs.forEach { (k, v) -> if (v != null) add(k, v as? JsonElement ?: gson.toJsonTree(v)) }
    }

    private fun arr(items: Iterable<JsonElement>) = JsonArray().apply { items.forEach(::add) }

    private fun JsonObject.str(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString

    private fun JsonObject.int(k: String): Int? = get(k)?.takeIf { it.isJsonPrimitive }?.asInt
}
