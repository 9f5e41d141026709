// Stand-in for the outside IM SDK: replaces its client (login, the push connection, chatroom member
// info) with plain HTTP to the room server stand-in: `POST im/login`, `GET im/stream` (one JSON object
// a line), `POST im/logout`, `POST im/chatrooms/{chatroomId}/nickname|tags`.
package com.netease.yunxin.kit.roomkit.stub.im

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/** An answer of the IM server: [code] 0 is success. */
data class IMResult(val code: Int, val msg: String?)

/**
 * One login of [user] with [token] on the IM server at [baseUrl]. After a successful [login] it keeps
 * the push stream open on a background thread and tells [observer] of it; after a break it reconnects
 * (backoff 0.1 s doubling up to 2 s) until [logout], [stop] or a kick.
 */
class IMClient(
    baseUrl: String,
    private val appKey: String,
    private val deviceId: String,
    private val user: String,
    private val token: String,
    private val observer: Observer,
) {
    /** Called on the stream's thread; nothing is reported once the client is stopped. */
    interface Observer {
        fun onConnected()
        fun onBroken()
        /** The login is gone (another device logged in, or the server dropped it); no reconnect follows. */
        fun onKicked()
        /** A pushed event, as its raw JSON. */
        fun onEvent(json: String)
    }

    companion object {
        private val http = OkHttpClient()
        private val streamHttp = http.newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build()
        private val JSON = MediaType.get("application/json; charset=utf-8")
    }

    private val base = HttpUrl.get(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")

    @Volatile
    private var stopped = false

    @Volatile
    private var stream: Call? = null

    /**
     * Logs in; on success runs [onAccepted], then opens the stream and returns once the first attempt
     * connected or failed.
     */
    fun login(onAccepted: () -> Unit): IMResult {
        val result = post(JsonObject(), "im", "login")
        if (result.code != 0) return result
        onAccepted()
        val firstAttempt = CountDownLatch(1)
        thread(isDaemon = true, name = "im-stream-$user") { keepStream(firstAttempt) }
        firstAttempt.await(5, TimeUnit.SECONDS)
        return result
    }

    /** Closes the stream, then logs out on the server. */
    fun logout(): IMResult {
        stop()
        return post(JsonObject(), "im", "logout")
    }

    /** Closes the stream for good, without telling the server. */
    fun stop() {
        stopped = true
        stream?.cancel()
    }

    fun updateChatroomNickname(chatroomId: String, nickname: String): IMResult =
        post(JsonObject().apply { addProperty("nickname", nickname) }, "im", "chatrooms", chatroomId, "nickname")

    fun updateChatroomTags(chatroomId: String, tags: List<String>, notifyTags: String, notifyTargetTags: String?): IMResult =
        post(JsonObject().apply {
            add("tags", JsonArray().apply { tags.forEach { add(it) } })
            addProperty("notifyTags", notifyTags)
            notifyTargetTags?.let { addProperty("notifyTargetTags", it) }
        }, "im", "chatrooms", chatroomId, "tags")

    private fun request(vararg path: String): Request.Builder = Request.Builder()
        .url(base.newBuilder().apply { path.forEach { addPathSegment(it) } }.build())
        .header("AppKey", appKey).header("DeviceId", deviceId).header("user", user).header("token", token)

    private fun post(body: JsonObject, vararg path: String): IMResult = try {
        http.newCall(request(*path).post(RequestBody.create(JSON, body.toString())).build()).execute().use { r ->
            if (!r.isSuccessful) IMResult(r.code(), r.message()) else parseResult(r.body()!!.string())
        }
    } catch (e: IOException) {
        IMResult(-1, e.toString())
    }

    private fun parseResult(json: String): IMResult {
        val o = JsonParser.parseString(json).asJsonObject
        return IMResult(o["code"].asInt, o["msg"]?.takeIf { !it.isJsonNull }?.asString)
    }

    /** Reports on the observer unless stopped. */
    private fun report(action: Observer.() -> Unit) {
        if (!stopped) observer.action()
    }

    private fun kicked() {
        report { onKicked() }
        stopped = true
    }

    /** The stream loop: a refused stream is answered with an NEResult JSON body, the stream itself is not JSON. */
    private fun keepStream(firstAttempt: CountDownLatch) {
        var backoff = 100L
        var broken = false
        while (!stopped) {
            try {
                val call = streamHttp.newCall(request("im", "stream").get().build()).also { stream = it }
                if (stopped) call.cancel()
                call.execute().use { r ->
                    val body = r.body()!!
                    if (!r.isSuccessful) throw IOException("HTTP ${r.code()}")
                    if (body.contentType()?.subtype() == "json") {
                        val refusal = parseResult(body.string())
                        if (refusal.code != 0) return kicked().also { firstAttempt.countDown() }
                    }
                    report { onConnected() }
                    broken = false
                    backoff = 100L
                    firstAttempt.countDown()
                    while (true) {
                        val line = body.source().readUtf8Line() ?: break
                        val o = runCatching { JsonParser.parseString(line).asJsonObject }.getOrNull() ?: continue
                        when (o["kind"]?.asString) {
                            "event" -> report { onEvent(o["event"].toString()) }
                            "kicked" -> return kicked()
                        }
                    }
                }
            } catch (e: IOException) {
                // broken: reconnect below
            }
            firstAttempt.countDown()
            if (stopped) return
            if (!broken) report { onBroken() }
            broken = true
            Thread.sleep(backoff)
            backoff = (backoff * 2).coerceAtMost(2000L)
        }
    }
}
