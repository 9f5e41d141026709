/*
 * Creates, joins and previews rooms, and keeps one context per room uuid for lookup. Joins of the
 * same room run one after another: each new join job waits on the job already stored in
 * joiningRoomJobs, then replaces that entry, and cancelJoinRoom cancels whichever job is stored. A
 * join uses either the normal path or the observer path, then wraps the response in a
 * RoomContextImpl registered in roomUuid2Context. createRoom and joinRoom run their work through
 * launch with the caller's callback, while previewRoom works synchronously.
 */
package com.netease.yunxin.kit.roomkit.impl

import android.text.TextUtils
import com.netease.yunxin.kit.corekit.report.IntervalEvent
import com.netease.yunxin.kit.roomkit.api.NECallback
import com.netease.yunxin.kit.roomkit.api.NEPreviewRoomContext
import com.netease.yunxin.kit.roomkit.api.NERoomContext
import com.netease.yunxin.kit.roomkit.api.service.NECreateRoomOptions
import com.netease.yunxin.kit.roomkit.api.service.NECreateRoomParams
import com.netease.yunxin.kit.roomkit.api.service.NEJoinRoomOptions
import com.netease.yunxin.kit.roomkit.api.service.NEJoinRoomParams
import com.netease.yunxin.kit.roomkit.api.service.NEPreviewRoomOptions
import com.netease.yunxin.kit.roomkit.api.service.NEPreviewRoomParams
import com.netease.yunxin.kit.roomkit.api.service.NERoomService
import com.netease.yunxin.kit.roomkit.impl.model.JoinRoomResult
import com.netease.yunxin.kit.roomkit.impl.model.NEResult
import com.netease.yunxin.kit.roomkit.impl.model.RoomSnapshotResult
import com.netease.yunxin.kit.roomkit.impl.model.Snapshot
import com.netease.yunxin.kit.roomkit.impl.model.map
import com.netease.yunxin.kit.roomkit.impl.repository.RepositoryCenter
import com.netease.yunxin.kit.roomkit.impl.repository.RoomRepository
import com.netease.yunxin.kit.roomkit.impl.utils.CoroutineRunner
import com.netease.yunxin.kit.roomkit.impl.utils.RoomLog
import com.netease.yunxin.kit.roomkit.impl.utils.RoomReporter
import com.netease.yunxin.kit.roomkit.impl.utils.RoomUtils
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive

class RoomServiceImpl(private val authorizationProvider: AuthorizationProvider) :
    CoroutineRunner(),
    InitializeAwareService,
    NERoomService {

    companion object {
        private const val TAG = "RoomService"
    }

    /**
     * Replaced on every previewRoom call, so it holds only the most recent preview context.
     */
    override var previewRoomContext: NEPreviewRoomContext? = null
        private set
    /**
     * Built on first use with the service's own provider and used only by createRoom, since
     * joinRoom may need a cross-app provider and builds its own repository.
     */
    private val roomRepository: RoomRepository by lazy {
        RepositoryCenter.ofRepo(
            RoomRepository::class.java,
            authorizationProvider
        )
    }
    /**
     * Holds one context per room uuid; a later successful join of the same room overwrites the
     * earlier entry.
     */
    private val roomUuid2Context = HashMap<String, NERoomContext>()
    /**
     * Holds only the newest join job per room, because joinRoom overwrites the entry after each
     * launch.
     */
    private var joiningRoomJobs = HashMap<String, Job>()

    /**
     * Returns 0 whether or not a job was found. Example: join A1 is running and join A2 is waiting
     * on it; this call cancels only A2, and A1 keeps running.
     */
    override fun cancelJoinRoom(roomUuid: String): Int {
        RoomLog.api(TAG, "cancelJoinRoom roomUuid = $roomUuid")
        val removeJob = joiningRoomJobs.remove(roomUuid)
        removeJob?.cancel(CancellationException("the coroutines of joinRoom is canceled"))
        return 0
    }

    override fun createRoom(
        params: NECreateRoomParams,
        options: NECreateRoomOptions,
        callback: NECallback<Unit?>
    ) {
        RoomLog.api(TAG, "createRoom params = $params options = $options")
        launch(callback) {
            val intervalEvent = IntervalEvent("RoomKit_create_room")
            intervalEvent.addParam("roomUuid", params.roomUuid)
            intervalEvent.addParam("templateId", params.templateId)
            ensureInitialized()
            val result = roomRepository.createRoom(params, options)
            intervalEvent.addParam("roomArchiveId", result.data?.roomArchiveId)
            intervalEvent.setResult(result)
            RoomReporter.reportEvent(intervalEvent)
            // The mapping drops the repository's data, so success carries only Unit, and the event
            // is reported before this mapping.
            result.map { }
        }
    }

    override fun getRoomContext(roomUuid: String): NERoomContext? {
        return roomUuid2Context[roomUuid]
    }

    override fun joinRoom(
        params: NEJoinRoomParams,
        options: NEJoinRoomOptions,
        callback: NECallback<NERoomContext?>
    ) {
        RoomLog.api(TAG, "joinRoom params = $params options = $options")
        val roomUuid = params.roomUuid
        // The earlier job is read before the new one is launched, so a third join of the room
        // chains on the second, not the first.
        val existJob = joiningRoomJobs[roomUuid]
        val job = launch(callback) {
            // Wait for an earlier join of the same room to finish first
            existJob?.join()
            val intervalEvent = IntervalEvent("RoomKit_join_room")
            intervalEvent.addParam("roomUuid", params.roomUuid)
            ensureInitialized()
            // A cross-app authorization gets its own provider and repository; the same provider
            // goes into the context so later calls use the same authorization.
            val provider = if (params.crossAppAuthorization != null) {
                CrossAppAuthorizationProvider(params.crossAppAuthorization)
            } else {
                authorizationProvider
            }
            val repository = RepositoryCenter.ofRepo(
                RoomRepository::class.java,
                provider,
            )
            // The observer role selects the observer path; any other role joins normally.
            val result = if (TextUtils.equals(params.role, RoomUtils.OBSERVER_ROLE)) {
                joinRoomAsObserver(repository, params, options)
            } else {
                joinRoomAsNormal(repository, params, options)
            }
            // Reached only when neither join path threw; after this, cancelJoinRoom no longer
            // finds this job (a later join of the room registered over it keeps its entry).
            joiningRoomJobs.remove(roomUuid, coroutineContext[Job])
            intervalEvent.addParam("roomArchiveId", result.data?.joinResult?.room?.roomArchiveId)
            // Builds the context only on success; the trailing lambda, when the context invokes
            // it, drops the room's entry by uuid.
            result.map {
                RoomContextImpl(
                    provider,
                    params,
                    options,
                    SDKContext.current.options.serverConfig,
                    it.templateResult,
                    it.firstSnapshotResult,
                    it.joinResult
                ) {
                    roomUuid2Context.remove(roomUuid)
                }.also {
                    roomUuid2Context[roomUuid] = it
                }
            }.also {
                // The reported result is the mapped one, which carries the context rather than the
                // raw response.
                intervalEvent.setResult(it)
                RoomReporter.reportEvent(intervalEvent)
            }
        }
        // Registered after launch returns; if the coroutine's removal runs before this line, the
        // finished job stays in the map until the next cancel or join.
        joiningRoomJobs[roomUuid] = job
    }

    override fun previewRoom(
        params: NEPreviewRoomParams,
        options: NEPreviewRoomOptions,
        callback: NECallback<NEPreviewRoomContext?>
    ) {
        RoomLog.api(TAG, "previewRoom params = $params options = $options")
        // Runs on the caller's thread with no coroutine, and it reports code 0 as soon as the
        // context object exists.
        ensureInitialized()
        previewRoomContext = NEPreviewRoomContextImpl(
            params,
            options,
            SDKContext.current.options.serverConfig
        )
        callback.onResult(0, "previewRoom success", previewRoomContext)
    }

    private suspend fun joinRoomAsNormal(
        repository: RoomRepository,
        params: NEJoinRoomParams,
        options: NEJoinRoomOptions
    ): NEResult<JoinRoomResponse> {
        RoomLog.i(TAG, "join room as normal")
        val joinRoomResult = repository.joinRoomV2(params, options)
        RoomLog.i(TAG, "join room result: ${joinRoomResult.toShortString()}")
        // One joinRoomV2 call supplies config, sequence, room and members. checkNotNull throws
        // when the room has no config, so the coroutine ends before its job is removed from
        // joiningRoomJobs.
        return joinRoomResult.map {
            JoinRoomResponse(
                checkNotNull(it.room.config),
                RoomSnapshotResult(it.sequence, Snapshot(it.room, it.members)),
                JoinRoomResult(it.member, it.room)
            )
        }
    }

    private suspend fun joinRoomAsObserver(
        repository: RoomRepository,
        params: NEJoinRoomParams,
        options: NEJoinRoomOptions
    ): NEResult<JoinRoomResponse> {
        RoomLog.i(TAG, "join room as observer")
        // The template fetch and the observer join run at the same time, and both are awaited
        // before either result is checked; an exception in one cancels the other through this
        // scope.
        return coroutineScope {
            val fetchTemplate = async { repository.fetchRoomTemplate(params.roomUuid) }
            val joinAsObserver = async { repository.joinRoomAsObserver(params, options) }
            val fetchRoomTemplateResult = fetchTemplate.await()
            val joinRoomResult = joinAsObserver.await()
            RoomLog.i(
                TAG,
                "fetch template result: " + fetchRoomTemplateResult.toShortString()
            )
            RoomLog.i(
                TAG,
                "join room result: " + joinRoomResult.toShortString()
            )
            // A failed template fetch takes priority: its code and message are returned with null
            // data, even when the observer join succeeded.
            if (!fetchRoomTemplateResult.isSuccess) {
                NEResult(
                    fetchRoomTemplateResult.code,
                    fetchRoomTemplateResult.requestId,
                    fetchRoomTemplateResult.msg,
                    fetchRoomTemplateResult.ts,
                    null
                )
            } else {
                var fetchRoomSnapshotResult: NEResult<RoomSnapshotResult>? =
                    null
                // The snapshot is fetched only after a successful join; a failed or data-less
                // fetch leaves the snapshot null in the response.
                if (joinRoomResult.isSuccess) {
                    fetchRoomSnapshotResult = repository.fetchRoomSnapshot(params.roomUuid)
                }
                // Throws if this join was cancelled while the snapshot was being fetched, so no
                // response is built for it.
                ensureActive()
                joinRoomResult.map {
                    JoinRoomResponse(
                        checkNotNull(fetchRoomTemplateResult.data),
                        fetchRoomSnapshotResult?.data,
                        it
                    )
                }
            }
        }
    }
}
