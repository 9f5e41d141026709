/*
 * Plain classes whose property names become the JSON keys of the request bodies. Nesting follows
 * the JSON, for example CreateRoomRequest, then CreateRoomRequestConfig, then RoomResources.
 */
package com.netease.yunxin.kit.roomkit.impl.model

// Request bodies sent by the repositories (Gson leaves null fields out).

class JoinRoomRequest(
    val userName: String,
    val avatar: String?,
    val role: String,
    val password: String?,
    val properties: Map<String, Map<String, String>>,
    val mediaConfig: Map<String, Any>,
)

class CreateRoomRequest(
    val templateId: Int,
    val roomName: String,
    val password: String?,
    val config: CreateRoomRequestConfig,
    val properties: Map<String, Any>,
)

class CreateRoomRequestConfig(val resource: RoomResources)

class RoomResources(
    val enableRecord: Boolean,
    val enableLive: Boolean,
    val enableRtc: Boolean,
    val enableChatRoom: Boolean,
    val enableWhiteBoard: Boolean,
    val enableVmr: Boolean,
)

/**
 * Both fields default to null, so a request that changes only the name sends no role key.
 */
class ChangeMemberInfoRequest(val userName: String? = null, val role: String? = null)

class CreateSeatRequest(val seatCount: Int)

class ChangeSeatStateRequest(val seatIndices: List<Int>, val state: Int)

class AppointSeatManagerRequest(val user: String, val action: Int)

/**
 * seatIndex defaults to null and is then omitted, but exclusive defaults to false and is always
 * sent.
 */
class ExecuteUserSeatActionRequest(
    val action: Int,
    val seatIndex: Int? = null,
    val exclusive: Boolean = false,
)

class ExecuteHostSeatActionRequest(val action: Int, val seatIndex: Int?, val user: String)
