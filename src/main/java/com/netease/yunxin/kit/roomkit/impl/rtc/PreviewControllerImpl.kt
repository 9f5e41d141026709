/*
 * Starts and stops the local camera preview through the RTCRepository that engineKey selects,
 * logging a warning for any non-zero engine code and returning that code. An in-room controller
 * borrows the room's repository and never initialises or releases it. A standalone controller uses
 * the shared PREVIEW_KEY repository, initialises its engine on the first startPreview and releases
 * it in stopPreview. stopPreview releases the engine only after a startPreview has initialised it,
 * and a later startPreview then initialises a new engine.
 */
package com.netease.yunxin.kit.roomkit.impl.rtc

import com.netease.lava.nertc.sdk.NERtcOption
import com.netease.yunxin.kit.common.utils.ListenerRegistry
import com.netease.yunxin.kit.roomkit.api.NEPreviewRoomListener
import com.netease.yunxin.kit.roomkit.api.NEPreviewRoomRtcController
import com.netease.yunxin.kit.roomkit.api.model.NERtcServerConfig
import com.netease.yunxin.kit.roomkit.api.service.NEPreviewRoomOptions
import com.netease.yunxin.kit.roomkit.api.service.NEPreviewRoomParams
import com.netease.yunxin.kit.roomkit.impl.ContextRegistry
import com.netease.yunxin.kit.roomkit.impl.SDKContext
import com.netease.yunxin.kit.roomkit.impl.utils.CoroutineRunner
import com.netease.yunxin.kit.roomkit.impl.utils.RoomLog

/**
 * Local video preview through [RTCRepository]. In a room (RtcControllerImpl) it uses the room's
 * engine, which the room initialises. A preview context owns an engine of its own: initialised by
 * the first startPreview and released by stopPreview.
 */
open class PreviewControllerImpl private constructor(
    private val engineKey: String,
    private val rtcServerConfig: NERtcServerConfig?,
    private val ownsEngine: Boolean,
) : CoroutineRunner(), NEPreviewRoomRtcController {

    /**
     * In a room, the room's uuid is the key, so calls reach the engine that the room set up, and
     * this controller never initialises or releases it.
     */
    constructor(roomUuid: String) : this(roomUuid, null, false)

    constructor(
        params: NEPreviewRoomParams,
        options: NEPreviewRoomOptions,
        rtcServerConfig: NERtcServerConfig?,
        listenerRegistry: ListenerRegistry<NEPreviewRoomListener>,
    ) : this(PREVIEW_KEY, rtcServerConfig, true)

    internal companion object {
        const val TAG = "PreviewController"
        const val PREVIEW_KEY = "_preview_"
    }

    /**
     * True only between a successful initialize and the next stopPreview; this flag is what lets
     * stopPreview release the engine.
     */
    private var engineInitialized = false

    /**
     * Looked up on each use, because release drops the repository from the map and the next lookup
     * creates a new one.
     */
    private val engine: RTCRepository
        get() = RTCRepository.getInstance(engineKey)

    /** A preview needs the app key the SDK was initialised with. */
    open fun isSupported(): Boolean = SDKContext.current.options.appKey.isNotEmpty()

    /** -1 when unsupported, otherwise the engine's [code]. */
    fun handleResult(code: Int): Int {
        if (!isSupported()) {
            return -1
        }
        if (code != 0) {
            RoomLog.w(TAG, "rtc call failed: code=$code")
        }
        return code
    }

    override fun startPreview(): Int {
        RoomLog.i(TAG, "startPreview")
        if (!isSupported()) {
            return -1
        }
        if (ownsEngine && !engineInitialized) {
            val option = NERtcOption().apply {
                logDir = RoomLog.getNERtcRootPath(ContextRegistry.context)
                logLevel = RtcUtils.getLogLevel()
                serverAddresses = normalizeToServerAddresses(rtcServerConfig)
            }
            val appKey = SDKContext.current.options.appKey
            val ret = engine.initialize(ContextRegistry.context, engineKey, appKey, option)
            // A failed initialize returns its code with engineInitialized still false, so the next
            // startPreview tries again.
            if (ret != 0) {
                return handleResult(ret)
            }
            engineInitialized = true
        }
        return handleResult(engine.startVideoPreview())
    }

    override fun stopPreview(): Int {
        RoomLog.i(TAG, "stopPreview")
        val ret = handleResult(engine.stopVideoPreview())
        if (engineInitialized) {
            engine.release(engineKey)
            engineInitialized = false
        }
        return ret
    }
}
