/*
 * Keeps the user headers sent with room requests in step with the IM login. A successful login
 * sets them from the account and token. Logout and an IM kick reset them to an empty map. Each of
 * these changes then tells the registered NEAuthListeners. appKey is read from SDKContext.current
 * on every access, so it follows a new initialise.
 */
package com.netease.yunxin.kit.roomkit.impl

import com.netease.yunxin.kit.common.utils.ListenerRegistry
import com.netease.yunxin.kit.roomkit.api.NECallback
import com.netease.yunxin.kit.roomkit.api.service.NEAuthEvent
import com.netease.yunxin.kit.roomkit.api.service.NEAuthListener
import com.netease.yunxin.kit.roomkit.api.service.NEAuthService
import com.netease.yunxin.kit.roomkit.impl.im.IMAuthEvent
import com.netease.yunxin.kit.roomkit.impl.im.IMAuthListener
import com.netease.yunxin.kit.roomkit.impl.im.IMRepositoryImpl
import com.netease.yunxin.kit.roomkit.impl.utils.CoroutineRunner
import com.netease.yunxin.kit.roomkit.impl.utils.RoomLog

/**
 * The login of the SDK's user. It is also the authorization every room request is sent with:
 * the app key of the options and the logged-in user's headers. Logging in and out goes through the
 * IM client; its kick becomes [NEAuthEvent.KICK_OUT].
 */
internal class NEAuthServiceImpl(private val imRepository: IMRepositoryImpl) : CoroutineRunner(),
    NEAuthService, AuthorizationProvider, InitializeAwareService {

    companion object {
        private const val TAG = "AuthService"
    }

    private val listeners = ListenerRegistry<NEAuthListener>()

    /**
     * Volatile, because login and logout coroutines and the IM kick callback write it while other
     * threads may read it.
     */
    @Volatile
    override var authorization: Map<String, String> = emptyMap()
        private set

    override val appKey: String
        get() = SDKContext.current.options.appKey

    init {
        imRepository.addAuthListener(object : IMAuthListener {
            override fun onIMAuthEvent(evt: IMAuthEvent) {
                // LOGGED_IN and NET_BROKEN from the IM side are ignored here. Only a kick clears
                // the headers and fires an event.
                if (evt != IMAuthEvent.KICK_OUT) return
                authorization = emptyMap()
                listeners.notifyListeners { onAuthEvent(NEAuthEvent.KICK_OUT) }
            }
        })
    }

    override fun login(account: String, token: String, callback: NECallback<Unit>?) {
        RoomLog.api(TAG, "login account=$account")
        // Throws before anything is launched when the SDK is not initialised. logout makes no such
        // check.
        ensureInitialized()
        launch(callback) {
            val result = imRepository.login(account, token)
            // A refused IM login returns its result unchanged. It leaves the earlier headers in
            // place and fires no event.
            if (!result.isSuccess) return@launch result
            authorization = userTokenHeaders(account, token)
            listeners.notifyListeners { onAuthEvent(NEAuthEvent.LOGGED_IN) }
            result
        }
    }

    override fun logout(callback: NECallback<Unit>?) {
        RoomLog.api(TAG, "logout")
        launch(callback) {
            val result = imRepository.logout()
            // The headers are cleared and LOGGED_OUT is fired whatever the IM logout returned. The
            // IM result is still the one handed back.
            authorization = emptyMap()
            listeners.notifyListeners { onAuthEvent(NEAuthEvent.LOGGED_OUT) }
            result
        }
    }

    override fun addAuthListener(listener: NEAuthListener) {
        listeners.addListener(listener)
    }

    override fun removeAuthListener(listener: NEAuthListener) {
        listeners.removeListener(listener)
    }
}
