/*
 * Owns the SDK's single IM and room-events repositories and the auth and room services built on
 * them. It also runs initialisation. initialize registers the application context, options and
 * repositories at once. In a coroutine it then fetches a server config when the options have none,
 * and only after that sets isInitialized. getService hands out the two services by their interface
 * class.
 */
package com.netease.yunxin.kit.roomkit.impl

import android.content.Context
import com.netease.yunxin.kit.common.utils.NetworkUtils
import com.netease.yunxin.kit.roomkit.api.NECallback
import com.netease.yunxin.kit.roomkit.api.NERoomKit
import com.netease.yunxin.kit.roomkit.api.NERoomKitOptions
import com.netease.yunxin.kit.roomkit.api.service.NEAuthService
import com.netease.yunxin.kit.roomkit.api.service.NERoomService
import com.netease.yunxin.kit.roomkit.impl.im.IMRepository
import com.netease.yunxin.kit.roomkit.impl.im.IMRepositoryImpl
import com.netease.yunxin.kit.roomkit.impl.im.RoomEventsRepositoryImpl
import com.netease.yunxin.kit.roomkit.impl.model.NEResult
import com.netease.yunxin.kit.roomkit.impl.repository.InitRepository
import com.netease.yunxin.kit.roomkit.impl.repository.RepositoryCenter
import com.netease.yunxin.kit.roomkit.impl.repository.RoomEventsRepository
import com.netease.yunxin.kit.roomkit.impl.utils.CoroutineRunner
import com.netease.yunxin.kit.roomkit.impl.utils.RoomLog

internal class NERoomKitImpl : NERoomKit() {

    companion object {
        private const val TAG = "NERoomKit"
    }

    private val runner = object : CoroutineRunner() {}
    private val roomEvents = RoomEventsRepositoryImpl()
    private val imRepository = IMRepositoryImpl(roomEvents)
    private val authService by lazy { NEAuthServiceImpl(imRepository) }
    /**
     * The room service is given the auth service as its authorization. Both are built on their
     * first getService.
     */
    private val roomService by lazy { RoomServiceImpl(authService) }

    @Volatile
    override var isInitialized: Boolean = false
        private set

    /**
     * Registers the context and options, then fetches the server config when the options carry
     * none. The SDK counts as initialised only once a config is known.
     */
    override fun initialize(context: Context, options: NERoomKitOptions, callback: NECallback<Unit>?) {
        RoomLog.api(TAG, "initialize appKey=${options.appKey} serverUrl=${options.serverUrl}")
        // Cleared first, so after a second initialise the SDK reports uninitialised until this
        // call's fetch succeeds. Until then, login's ensureInitialized throws.
        isInitialized = false
        ContextRegistry.context = context.applicationContext ?: context
        // Set before the fetch, so the auth service's appKey and the IM login read these options
        // straight away.
        SDKContext.current = SDKContext(ContextRegistry.context, options)
        NetworkUtils.init(ContextRegistry.context)
        RepositoryCenter.register(IMRepository::class.java, imRepository)
        RepositoryCenter.register(RoomEventsRepository::class.java, roomEvents)
        runner.launch(callback) {
            if (options.serverConfig == null) {
                // No user is logged in yet at this point, so the fetch is authorized by the app
                // key alone, with empty user headers.
                val appKeyOnly = object : AuthorizationProvider {
                    override val appKey = options.appKey
                    override val authorization = emptyMap<String, String>()
                }
                val result = RepositoryCenter.ofRepo(InitRepository::class.java, appKeyOnly).fetchSkuEnv()
                // On failure the code, request id and message are passed on. isInitialized stays
                // false, and SDKContext keeps the options without a server config.
                if (!result.isSuccess) return@launch NEResult(result.code, result.requestId, result.msg)
                // The context is replaced with a copy of the options that carries the fetched
                // config, so later reads of SDKContext.current.options see it.
                SDKContext.current = SDKContext(ContextRegistry.context, options.copy(serverConfig = result.data))
            }
            isInitialized = true
            NEResult(0)
        }
    }

    /**
     * Only NERoomService and NEAuthService are served; any other class throws
     * IllegalArgumentException. clazz.cast returns the service as T.
     */
    override fun <T> getService(clazz: Class<T>): T = clazz.cast(
        when (clazz) {
            NERoomService::class.java -> roomService
            NEAuthService::class.java -> authService
            else -> throw IllegalArgumentException("no service ${clazz.name}")
        }
    )
}
