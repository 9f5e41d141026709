package com.netease.yunxin.kit.roomkit.impl

import com.netease.yunxin.kit.common.utils.ListenerRegistry
import com.netease.yunxin.kit.roomkit.api.NECallback
import com.netease.yunxin.kit.roomkit.api.service.NEAuthEvent
import com.netease.yunxin.kit.roomkit.api.service.NEAuthListener
import com.netease.yunxin.kit.roomkit.api.service.NEAuthService
import com.netease.yunxin.kit.roomkit.impl.model.NEResult
import com.netease.yunxin.kit.roomkit.impl.utils.CoroutineRunner
import com.netease.yunxin.kit.roomkit.impl.utils.RoomLog

/**
 * The login of the SDK's user. It is also the authorization every room request is sent with:
 * the app key of the options and the logged-in user's headers.
 */
internal class NEAuthServiceImpl : CoroutineRunner(), NEAuthService, AuthorizationProvider,
    InitializeAwareService {

    companion object {
        private const val TAG = "AuthService"
    }

    private val listeners = ListenerRegistry<NEAuthListener>()

    @Volatile
    override var authorization: Map<String, String> = emptyMap()
        private set

    override val appKey: String
        get() = SDKContext.current.options.appKey

    override fun login(account: String, token: String, callback: NECallback<Unit>?) {
        RoomLog.api(TAG, "login account=$account")
        ensureInitialized()
        launch(callback) {
            if (account.isEmpty() || token.isEmpty()) {
                return@launch NEResult(-1, msg = "account and token must not be empty")
            }
            authorization = userTokenHeaders(account, token)
            listeners.notifyListeners { onAuthEvent(NEAuthEvent.LOGGED_IN) }
            NEResult(0)
        }
    }

    override fun logout(callback: NECallback<Unit>?) {
        RoomLog.api(TAG, "logout")
        launch(callback) {
            authorization = emptyMap()
            listeners.notifyListeners { onAuthEvent(NEAuthEvent.LOGGED_OUT) }
            NEResult(0)
        }
    }

    override fun addAuthListener(listener: NEAuthListener) {
        listeners.addListener(listener)
    }

    override fun removeAuthListener(listener: NEAuthListener) {
        listeners.removeListener(listener)
    }
}
