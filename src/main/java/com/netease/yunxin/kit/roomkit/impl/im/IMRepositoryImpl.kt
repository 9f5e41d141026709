package com.netease.yunxin.kit.roomkit.impl.im

import android.os.Handler
import android.os.Looper
import com.netease.yunxin.kit.common.utils.ListenerRegistry
import com.netease.yunxin.kit.roomkit.impl.SDKContext
import com.netease.yunxin.kit.roomkit.impl.model.NEResult
import com.netease.yunxin.kit.roomkit.impl.repository.DeviceId
import com.netease.yunxin.kit.roomkit.stub.im.IMClient
import com.netease.yunxin.kit.roomkit.stub.im.IMResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The IM side over the IM client: one client per login, on the server of the SDK's options with the
 * same headers as the room requests. Its connection states reach the [IMAuthListener]s on the main
 * looper; its pushed events go to [roomEvents].
 */
internal class IMRepositoryImpl(private val roomEvents: RoomEventsRepositoryImpl) : IMRepository {

    private val listeners = ListenerRegistry<IMAuthListener>()

    @Volatile
    private var client: IMClient? = null

    private val observer = object : IMClient.Observer {
        override fun onConnected() = notify(IMAuthEvent.LOGGED_IN)
        override fun onBroken() = notify(IMAuthEvent.NET_BROKEN)
        override fun onKicked() {
            client = null
            notify(IMAuthEvent.KICK_OUT)
        }
        override fun onEvent(json: String) = roomEvents.onPushed(json)
    }

    private fun notify(evt: IMAuthEvent) {
        Handler(Looper.getMainLooper()).post { listeners.notifyListeners { onIMAuthEvent(evt) } }
    }

    override fun addAuthListener(l: IMAuthListener) = listeners.addListener(l)

    override fun removeAuthListener(l: IMAuthListener) = listeners.removeListener(l)

    /**
     * Logs [account] in; on success the stream is open or reconnecting. A refused login leaves the
     * current one as it was; an accepted one ends the previous login's stream before opening its own.
     */
    suspend fun login(account: String, token: String): NEResult<Unit> = withContext(Dispatchers.IO) {
        val options = SDKContext.current.options
        val c = IMClient(options.serverUrl, options.appKey, DeviceId.value, account, token, observer)
        c.login(onAccepted = { client?.stop(); client = c }).toNEResult()
    }

    suspend fun logout(): NEResult<Unit> = withContext(Dispatchers.IO) {
        val c = client ?: return@withContext NEResult(0)
        client = null
        c.logout().toNEResult()
    }

    override suspend fun updateChatroomNickname(chatroomId: String, nickname: String): NEResult<Unit> =
        withClient { it.updateChatroomNickname(chatroomId, nickname) }

    override suspend fun updateChatroomTags(
        chatroomId: String,
        tags: List<String>,
        notifyTags: String,
        notifyTargetTags: String?,
    ): NEResult<Unit> = withClient { it.updateChatroomTags(chatroomId, tags, notifyTags, notifyTargetTags) }

    private suspend fun withClient(call: (IMClient) -> IMResult): NEResult<Unit> = withContext(Dispatchers.IO) {
        val c = client ?: return@withContext NEResult(-1, msg = "IM not logged in")
        call(c).toNEResult()
    }

    private fun IMResult.toNEResult(): NEResult<Unit> = NEResult(code, msg = msg)
}
