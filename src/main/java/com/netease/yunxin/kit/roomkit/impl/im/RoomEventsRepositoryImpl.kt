package com.netease.yunxin.kit.roomkit.impl.im

import com.google.gson.JsonParseException
import com.netease.yunxin.kit.roomkit.impl.model.RoomEvent
import com.netease.yunxin.kit.roomkit.impl.repository.GsonBuilder
import com.netease.yunxin.kit.roomkit.impl.repository.RoomEventsRepository
import com.netease.yunxin.kit.roomkit.impl.utils.RoomLog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.runBlocking

/** The room events pushed on the IM client's stream, decoded, for every room the user is in. */
internal class RoomEventsRepositoryImpl : RoomEventsRepository {
    companion object {
        private const val TAG = "RoomEventsRepository"
    }

    private val events = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)

    override fun getRoomEvents(): Flow<RoomEvent> = events.asSharedFlow()

    /** Decodes a pushed event and hands it on; the pushing thread waits while collectors are 64 events behind. */
    fun onPushed(json: String) {
        val event = try {
            GsonBuilder.gson.fromJson(json, RoomEvent::class.java)
        } catch (e: JsonParseException) {
            RoomLog.e(TAG, "undecodable event $json", e)
            return
        }
        runBlocking { events.emit(event) }
    }
}
