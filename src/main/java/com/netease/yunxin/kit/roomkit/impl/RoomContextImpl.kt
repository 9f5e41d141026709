/*
 * Keeps the client copy of one joined room in step with the server and exposes it through
 * NERoomContext. The constructor builds RoomData and the local member from the join result.
 * startup then registers auth, IM and network listeners, starts collecting this room's events, and
 * seeds the data from a first snapshot or fetches one. Sequenced events are applied in order
 * through handleRoomEvents, an EventsDispatcher and handleSingleRoomEvent. Gaps are either
 * buffered in pendingEvents for eventBuffMillis or answered by a snapshot fetch, and a fetched
 * snapshot replaces room and member state through updateRoomData. Controllers are built lazily and
 * kept in destroyables, so shutdown can destroy them, cancel lifeCycleScope and tell listeners the
 * room ended.
 */
package com.netease.yunxin.kit.roomkit.impl

import android.annotation.SuppressLint
import android.os.SystemClock
import android.text.TextUtils
import android.util.Base64
import android.util.SparseArray
import com.netease.yunxin.kit.common.utils.ListenerRegistry
import com.netease.yunxin.kit.common.utils.NetworkUtils
import com.netease.yunxin.kit.common.utils.gzipDecompress
import com.netease.yunxin.kit.corekit.report.IntervalEvent
import com.netease.yunxin.kit.roomkit.api.NECallback
import com.netease.yunxin.kit.roomkit.api.NEClientType
import com.netease.yunxin.kit.roomkit.api.NERoomContext
import com.netease.yunxin.kit.roomkit.api.NERoomEndReason
import com.netease.yunxin.kit.roomkit.api.NERoomKit
import com.netease.yunxin.kit.roomkit.api.NERoomListener
import com.netease.yunxin.kit.roomkit.api.NERoomMember
import com.netease.yunxin.kit.roomkit.api.NERoomRtcStatsListener
import com.netease.yunxin.kit.roomkit.api.NERoomWhiteboardController
import com.netease.yunxin.kit.roomkit.api.model.NERoomConnectType
import com.netease.yunxin.kit.roomkit.api.model.NEServerConfig
import com.netease.yunxin.kit.roomkit.api.service.NEAuthService
import com.netease.yunxin.kit.roomkit.api.service.NEJoinRoomOptions
import com.netease.yunxin.kit.roomkit.api.service.NEJoinRoomParams
import com.netease.yunxin.kit.roomkit.impl.im.IMRepository
import com.netease.yunxin.kit.roomkit.impl.live.LiveControllerImpl
import com.netease.yunxin.kit.roomkit.impl.model.JoinRoomResult
import com.netease.yunxin.kit.roomkit.impl.model.LocalRoomMemberImpl
import com.netease.yunxin.kit.roomkit.impl.model.MemberJoinChatroomEvent
import com.netease.yunxin.kit.roomkit.impl.model.MemberJoinRoomEvent
import com.netease.yunxin.kit.roomkit.impl.model.MemberJoinRtcChannelEvent
import com.netease.yunxin.kit.roomkit.impl.model.MemberLeaveChatroomEvent
import com.netease.yunxin.kit.roomkit.impl.model.MemberLeaveInfo
import com.netease.yunxin.kit.roomkit.impl.model.MemberLeaveRoomEvent
import com.netease.yunxin.kit.roomkit.impl.model.MemberLeaveRtcChannelEvent
import com.netease.yunxin.kit.roomkit.impl.model.MemberNameChangeEvent
import com.netease.yunxin.kit.roomkit.impl.model.MemberPropertyDeleteEvent
import com.netease.yunxin.kit.roomkit.impl.model.MemberPropertyUpdateEvent
import com.netease.yunxin.kit.roomkit.impl.model.MemberRoleChangeEvent
import com.netease.yunxin.kit.roomkit.impl.model.MemberStreamDeleteEvent
import com.netease.yunxin.kit.roomkit.impl.model.MemberStreamResetEvent
import com.netease.yunxin.kit.roomkit.impl.model.MemberStreamUpdateEvent
import com.netease.yunxin.kit.roomkit.impl.model.NEResult
import com.netease.yunxin.kit.roomkit.impl.model.NERoomTemplate
import com.netease.yunxin.kit.roomkit.impl.model.RoomClosedEvent
import com.netease.yunxin.kit.roomkit.impl.model.RoomData
import com.netease.yunxin.kit.roomkit.impl.model.RoomDetail
import com.netease.yunxin.kit.roomkit.impl.model.RoomEvent
import com.netease.yunxin.kit.roomkit.impl.model.getSimpleName
import com.netease.yunxin.kit.roomkit.impl.model.RoomLiveChangeMessageEvent
import com.netease.yunxin.kit.roomkit.impl.model.RoomMember
import com.netease.yunxin.kit.roomkit.impl.model.RoomMemberImpl
import com.netease.yunxin.kit.roomkit.impl.model.RoomPropertyDeleteEvent
import com.netease.yunxin.kit.roomkit.impl.model.RoomPropertyUpdateEvent
import com.netease.yunxin.kit.roomkit.impl.model.RoomRemainingSecondsRenewEvent
import com.netease.yunxin.kit.roomkit.impl.model.RoomRole
import com.netease.yunxin.kit.roomkit.impl.model.RoomSnapshotResult
import com.netease.yunxin.kit.roomkit.impl.model.RoomStatesHolder
import com.netease.yunxin.kit.roomkit.impl.model.RoomTemplateResult
import com.netease.yunxin.kit.roomkit.impl.model.SequenceRoomEvent
import com.netease.yunxin.kit.roomkit.impl.model.onSuccess
import com.netease.yunxin.kit.roomkit.impl.repository.DeviceId
import com.netease.yunxin.kit.roomkit.impl.repository.GsonBuilder
import com.netease.yunxin.kit.roomkit.impl.repository.LiveRepository
import com.netease.yunxin.kit.roomkit.impl.repository.RepositoryCenter
import com.netease.yunxin.kit.roomkit.impl.repository.RetrofitRepository
import com.netease.yunxin.kit.roomkit.impl.repository.RoomEventsRepository
import com.netease.yunxin.kit.roomkit.impl.repository.RoomRepository
import com.netease.yunxin.kit.roomkit.impl.repository.RtcRepository
import com.netease.yunxin.kit.roomkit.impl.repository.SeatRepository
import com.netease.yunxin.kit.roomkit.impl.rtc.RtcControllerImpl
import com.netease.yunxin.kit.roomkit.impl.seat.SeatControllerImpl
import com.netease.yunxin.kit.roomkit.impl.utils.CoroutineRunner
import com.netease.yunxin.kit.roomkit.impl.utils.ObservableState
import com.netease.yunxin.kit.roomkit.impl.utils.RoomLog
import com.netease.yunxin.kit.roomkit.impl.utils.RoomReporter
import com.netease.yunxin.kit.roomkit.impl.utils.RoomUtils
import com.netease.yunxin.kit.roomkit.impl.utils.RtcStatsHelper
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.minutes

/**
 * joinResult is a var because a successful switch from the observer role to a normal role replaces
 * it. The lazily built controllers read joinResult when they are first accessed, so each one sees
 * whichever result is current at that moment. onCloseCallback is invoked from shutdown, and the
 * closed flag stops a second shutdown from invoking it again.
 */
internal class RoomContextImpl(
    private val authorizationProvider: AuthorizationProvider,
    private val params: NEJoinRoomParams,
    private val options: NEJoinRoomOptions,
    private val serverConfig: NEServerConfig?,
    private val templateResult: RoomTemplateResult,
    private val firstSnapshotResult: RoomSnapshotResult? = null,
    private var joinResult: JoinRoomResult,
    private val onCloseCallback: () -> Unit,
) : CoroutineRunner(), NERoomContext {

    /**
     * Trigger codes and reason strings passed to fetchSnapshot; the reason is logged, and it is
     * also the key that incrementFetchCount counts under.
     */
    companion object {
        /**
         * Passed as the trigger when the network reconnects after the first connect callback.
         */
        private const val TRIGGER_BY_NETWORK_ERROR = -1

        internal const val TRIGGER_BY_IM_LOGIN = -2

        private const val TAG = "RoomContext"

        /**
         * Reason used when startup receives no first snapshot and must fetch one.
         */
        private const val INITIAL = "initial"

        internal const val LOGIN = "login"

        /**
         * Reason used when a sequence gap is not closed, either because buffering is off or
         * because the buffer timeout expired.
         */
        private const val SEQUENCE_DISCONTINUE = "sequence_discontinue"

        private const val NETWORK_ERROR = "network_error"

        /**
         * Reason the RTC controller reports through its onSyncStateError callback; that path goes
         * through the one-second throttle.
         */
        private const val SYNC_STATE_ERROR = "sync_state_error"
    }

    /**
     * elapsedRealtime is monotonic, so the roomDuration reported at room end is not affected by
     * changes to the wall clock.
     */
    private val roomStartTime = SystemClock.elapsedRealtime()

    /**
     * Derived flag, written only by updateRoomConnectState; its ObservableState callback forwards
     * the value to listeners as Reconnect or Disconnect. All three flags start true, so the room
     * begins as connected.
     */
    private var isRoomConnected: Boolean by ObservableState(true) { _, _ ->
        notifyRoomConnectState()
    }
    /**
     * Every write recomputes isRoomConnected as the AND of the IM and RTC flags.
     */
    internal var isIMConnected: Boolean by ObservableState(true) { _, _ ->
        updateRoomConnectState()
    }
    /**
     * Written by the RTC controller through its onRTCConnectStateChanged callback.
     */
    internal var isRtcConnected: Boolean by ObservableState(true) { _, _ ->
        updateRoomConnectState()
    }

    /**
     * SupervisorJob keeps one failing child, such as a snapshot fetch, from cancelling siblings
     * like the event collector. Dispatchers.Main runs event handling and state edits on the main
     * thread. The handler only logs, and cancellation is logged as a warning. shutdown cancels
     * this scope, which ends event collection, the pending-event timer and any running fetch.
     */
    private val lifeCycleScope: CoroutineScope by lazy {
        CoroutineScope(SupervisorJob() + Dispatchers.Main +
                CoroutineExceptionHandler { _, e ->
                    if (e is CancellationException) {
                        RoomLog.w(TAG, "room context cancelled: $e")
                    } else {
                        RoomLog.e(TAG, "uncaught exception in room context: $e")
                        e.printStackTrace()
                    }
                })
    }

    /**
     * Built with authorizationProvider through ofRepo on first use; every server call in this
     * class goes through it.
     */
    private val roomRepository: RoomRepository by lazy {
        ofRepo()
    }

    internal fun getRoomRepository(): RoomRepository {
        return roomRepository
    }

    /**
     * The repository's event stream is filtered to this room's uuid. The lazy body runs on first
     * collection, after init has assigned roomUuid.
     */
    private val roomEventsFlow: Flow<RoomEvent> by lazy {
        RepositoryCenter.ofRepo(RoomEventsRepository::class.java).getRoomEvents().filter { it.roomUuid == roomUuid }
    }

    /**
     * The instance is supplied by IMRepositoryProvider on first access.
     */
    private val imRepository: IMRepository by lazy(IMRepositoryProvider)

    /**
     * Roles from the room template; findRoleByName looks up every role except the observer role
     * here.
     */
    private val template: NERoomTemplate by lazy { NERoomTemplate(templateResult.roles) }

    /**
     * Allows only one snapshot fetch at a time. fetchSnapshot sets it with compareAndSet and
     * clears it in a finally block. While it is set, scheduleCheckPendingEventsJob schedules no
     * timeout job.
     */
    internal val isFetchingSnapshot = AtomicBoolean(false)

    /**
     * Number of fetches per reason string, filled by incrementFetchCount and logged only by
     * outputStatistics.
     */
    private val fetchSnapshotCounts = HashMap<String, Int>()

    private val roomInfoPropertyChangeListener by lazy { RoomInfoPropertyChangeListener(this) }

    private val memberPropertyChangeListener by lazy { MemberPropertyChangeListener(this) }

    /**
     * Added and removed on NEAuthService by handleAuthEvents.
     */
    private val authEventListener by lazy { RoomContextAuthListener(this) }

    /**
     * Added and removed on the IM repository by handleImEvents.
     */
    private val imEventListener by lazy { RoomContextImListener(this) }

    /**
     * Mutable store of room properties and member maps, shared with the controllers and
     * dispatchers. The overridden vals below are each assigned once in init from it.
     */
    internal val roomData: RoomData
    override val roomUuid: String
    override val roomName: String
    override val sipCid: String?
    override val password: String
    override val remainingSeconds: Long
    override val rtcStartTime: Long
    /**
     * Pairs roomData with the join and removal dispatchers. beginSequential is used for live
     * events and beginReplay for buffered ones.
     */
    private val eventsDispatcherFactory: EventsDispatcherFactory by lazy {
        EventsDispatcherFactory(
            roomData,
            MembersJoinedDispatcher(this),
            MembersRemovedDispatcher(this)
        )
    }

    /**
     * True only while the joinRoomAsObserver request is in flight. It stops a self-leave event and
     * a pushed snapshot that lacks the local user from closing the room.
     */
    internal var isChangingObserver = false
    /**
     * Sequence of the last applied event, -1 before any; the next in-order event must carry
     * curSequence + 1. latestSequence is the highest sequence seen, raised by gap events and reset
     * together with curSequence in updateSequence.
     */
    internal var curSequence = -1
    internal var latestSequence = -1
    /**
     * Time of the last throttled fetch, compared in fetchSnapshotThrottled to enforce a one-second
     * gap.
     */
    private var lastFetchSnapshotTime = 0L
    /**
     * Set once by shutdown. After that, shutdown returns at once and handleSingleRoomEvent drops
     * every event.
     */
    internal var closed = false

    /**
     * Maintained by addMembers from each member's isSharingScreen flag.
     */
    internal var screenShareUserUuid: String? = null

    /**
     * Shared with the controllers so they can notify the same listeners; cleared at the end of
     * shutdown.
     */
    private val roomListenerRegistry = ListenerRegistry<NERoomListener>()

    override val localMember: NERoomMember

    internal val localUserUuid: String

    /**
     * chatroomId is null when the join result has no chatroom property. Each controller adds
     * itself to destroyables on first access, so only controllers that were actually built get
     * destroyed.
     */
    override val chatController: NERoomChatControllerImpl by lazy {
        val chatroomId = joinResult.room.properties.chatroom?.chatroomId
        NERoomChatControllerImpl(
            chatroomId,
            roomData,
            roomListenerRegistry,
            imRepository,
        ).also { destroyables.add(it) }
    }

    override val whiteboardController: NERoomWhiteboardController by lazy {
        NERoomWhiteboardControllerImpl(
            appKey = authorizationProvider.appKey,
            whiteBoardConfig = serverConfig?.whiteboardServerConfig,
            joinResult = joinResult,
            roomData = roomData,
            roomListenerRegistry = roomListenerRegistry,
            roomRepository = roomRepository,
        ).also { destroyables.add(it) }
    }

    /**
     * Wires the RTC controller back into this context. Its connect state feeds isRtcConnected, a
     * sync-state error triggers a throttled fetch, and on RTC disconnect the local leave is
     * announced later, but only if the local member is still marked in the channel.
     */
    override val rtcController: RtcControllerImpl by lazy {
        // Uses a separate RtcRepository as well as the shared room repository.
        RtcControllerImpl(
            options = options,
            serverConfig = serverConfig?.rtcServerConfig,
            templateResult = templateResult,
            joinResult = joinResult,
            roomData = roomData,
            roomListenerRegistry = roomListenerRegistry,
            onRTCConnectStateChanged = { isRtcConnected = it },
            retrofitRoomService = roomRepository,
            retrofitRtcService = ofRepo<RtcRepository>(),
            onSyncStateError = { fetchSnapshotThrottled(SYNC_STATE_ERROR) },
            // Clearing the client flag may already have told the listeners of the leave.
            onRtcDisconnect = {
                if (localMember.isInRtcChannel) notifyListenersDelay(LocalMemberLeaveRtcNotifier(this))
            },
        ).also { destroyables.add(it) }
    }

    override val liveController: LiveControllerImpl by lazy {
        LiveControllerImpl(
            joinResult = joinResult,
            roomData = roomData,
            liveRepository = ofRepo<LiveRepository>(),
        ).also { destroyables.add(it) }
    }

    /**
     * Gets lifeCycleScope and roomEventsFlow, so its own event collection ends when shutdown
     * cancels the scope.
     */
    override val seatController: SeatControllerImpl by lazy {
        val chatroomId = joinResult.room.properties.chatroom?.chatroomId
        SeatControllerImpl(
            roomUuid,
            joinResult.room.properties.roomSeat,
            chatroomId,
            lifeCycleScope,
            ofRepo<SeatRepository>(),
            roomEventsFlow
        ).also { destroyables.add(it) }
    }

    private var roomEndEvent: IntervalEvent? = null
    /**
     * Built on first call, and roomDuration is measured at that moment. leaveRoom and endRoom
     * therefore fix the duration when they start, before the server call. reportRoomEnd nulls the
     * field, so a later call builds a new event.
     */
    private fun getRoomEndEvent(): IntervalEvent {
        if (roomEndEvent == null) {
            roomEndEvent = IntervalEvent("RoomKit_room_end").apply {
                addCommonParams(joinResult)
                addParam(
                    "roomDuration",
                    SystemClock.elapsedRealtime() - roomStartTime
                )
            }
        }

        // Not null here because the branch above assigned it on this call or an earlier one.
        return roomEndEvent!!
    }

    /**
     * Filled by the controller lazies; shutdown destroys and clears the list.
     */
    private val destroyables = mutableListOf<IDestroyable>()

    /**
     * Counters used only for the statistics log written at shutdown.
     */
    private var totalEventCounts = 0
    private var discontinueEventCounts = 0
    private var successfulPendingCounts = 0
    private var successfulReplayCounts = 0
    private var maxPendingEventsSize = 0
    private var maxReplayEventsSize = 0

    private var rtcStatsHelper: RtcStatsHelper? = null

    /**
     * Out-of-order events keyed by sequence. SparseArray keeps keys sorted ascending, so keyAt(0)
     * is always the smallest pending sequence, and putting the same sequence twice keeps the later
     * event.
     */
    private val pendingEvents = SparseArray<RoomEvent>()
    /**
     * Timeout job for pending events; scheduleCheckPendingEventsJob keeps at most one active job.
     */
    private var maxPendingEventJob: Job? = null

    /**
     * Counts network callbacks, starting at 1. The first onConnected sees 1, which is not above 1,
     * so it does not fetch. Any later onConnected does fetch. For example: connected (1 to 2, no
     * fetch), disconnected (2 to 3), connected (3 is above 1, fetch).
     */
    private var networkEventIndex = 1

    private val networkStateListener =
        object : NetworkUtils.NetworkStateListener {
            override fun onConnected(type: NetworkUtils.NetworkType) {
                RoomLog.i(TAG, "on network available")
                // 首次连接回调不触发快照拉取
                if (networkEventIndex++ > 1) {
                    fetchSnapshotThrottled(NETWORK_ERROR, TRIGGER_BY_NETWORK_ERROR)
                }
            }

            override fun onDisconnected() {
                RoomLog.i(TAG, "on network unavailable")
                networkEventIndex++
            }
        }

    /**
     * Order matters here: roomData must exist before the local member is built, because
     * isMemberWhiteboardSharing reads it. Every val must be assigned before startup launches work
     * that uses them.
     */
    init {
        // Copies the room's livePassword into the live property object before that object is
        // handed to RoomData.
        joinResult.room.properties.live?.apply {
            this.password = joinResult.room.livePassword
        }
        // A missing remainingSeconds becomes -1. A missing eventBuffMillis becomes 0, which turns
        // gap buffering off in handleDiscontinueRoomEvent.
        roomData = RoomData(
            _roomUuid = joinResult.room.roomUuid,
            _roomName = joinResult.room.roomName,
            _password = joinResult.room.password,
            _rtcCid = joinResult.room.rtcCid,
            _remainingSeconds = joinResult.room.remainingSeconds ?: -1L,
            _eventBuffMil = joinResult.room.eventBuffMillis ?: 0L,
            roomProperties = joinResult.room.properties
        )
        roomData.addPropertyChangeListener(roomInfoPropertyChangeListener)
        roomName = roomData.roomName
        sipCid = roomData.sip?.sipCid
        remainingSeconds = roomData.remainingSeconds
        roomUuid = roomData.roomUuid
        password = roomData.password
        rtcStartTime = joinResult.room.properties.rtc?.startTime ?: 0L

        // The client type string is uppercased with the default locale before
        // NEClientType.fromValue. findRoleByName throws if the member's role is neither the
        // observer role nor a template role.
        val localMemberImpl = LocalRoomMemberImpl(
            uuid = joinResult.member.userUuid,
            name = joinResult.member.userName,
            avatar = joinResult.member.userIcon,
            role = findRoleByName(joinResult.member.role),
            isAudioOn = joinResult.member.streams.isAudioOn,
            isVideoOn = joinResult.member.streams.isVideoOn,
            isInRtcChannel = joinResult.member.properties.states?.isInRtcChannel ?: false,
            isInChatroom = joinResult.member.properties.states?.isInChatroom ?: false,
            isSharingScreen = joinResult.member.streams.isSubVideoOn,
            isSharingWhiteboard = isMemberWhiteboardSharing(joinResult.member.userUuid),
            rtcUid = joinResult.member.rtcUid,
            rtcKey = joinResult.member.rtcKey,
            rtcToken = joinResult.member.rtcToken,
            whiteboardAuth = joinResult.member.wbAuth,
            propertyMap = joinResult.member.properties.extraProperties,
            clientType = NEClientType.fromValue(
                joinResult.member.clientType.uppercase(Locale.getDefault())
            ),
        )
        // Set before addMembers so that roomData already knows its local member when the member
        // maps are filled.
        roomData.localMember = localMemberImpl

        // Puts the local member into the uuid and rtcUid maps without notifying listeners of a
        // join.
        addMembers(listOf(localMemberImpl), needNotifyListener = false)
        localMember = localMemberImpl
        localUserUuid = localMember.uuid

        // Runs last, once every val above has been assigned.
        startup(this.firstSnapshotResult)
    }

    /**
     * 启动房间：注册各类事件监听，开始监听房间事件，并以首个快照初始化房间数据
     */
    private fun startup(sdkStartupSnapshot: RoomSnapshotResult?) = launch {
        // Listeners and the event collector are started before the snapshot is applied or fetched,
        // so events pushed meanwhile are already being collected. A first snapshot is applied
        // without notifying listeners.
        handleAuthEvents(true)
        handleImEvents(true)
        handleNetworkStatusEvents(true)
        startListeningRoomEvents()
        if (sdkStartupSnapshot != null) {
            updateRoomData(sdkStartupSnapshot, false)
        } else {
            fetchSnapshot(INITIAL)
        }
    }

    /**
     * Suppresses lint's permission check on the NetworkUtils registration call.
     */
    @SuppressLint("MissingPermission")
    internal fun handleNetworkStatusEvents(add: Boolean) {
        if (add) {
            NetworkUtils.registerNetworkStatusChangedListener(networkStateListener)
        } else {
            NetworkUtils.unregisterNetworkStatusChangedListener(networkStateListener)
        }
    }

    /**
     * Tears the room down once. The delay flag only decides whether the room-end event is reported
     * here; leaveRoom and endRoom pass false and report later with the server's result code.
     * Listeners hear onRoomEnded after all cleanup and are then removed.
     */
    internal fun shutdown(reason: NERoomEndReason, delay: Boolean = true) {
        if (closed) {
            return
        }
        // Set before any cleanup, so a nested call, for example from a listener or another close
        // event, returns at once.
        closed = true
        RoomLog.i(TAG, "close room: reason=$reason")
        // Creates the room-end event if it does not exist yet and opens its cleanup step; the step
        // result is set to 0 once cleanup is done.
        getRoomEndEvent().beginStep("cleanup")
        outputStatistics()
        onCloseCallback()
        rtcStatsHelper?.stopListeningRtcStatsEvent()
        rtcStatsHelper = null
        handleAuthEvents(false)
        handleImEvents(false)
        handleNetworkStatusEvents(false)
        // Destroys only the controllers that were built, then empties the list.
        destroyables.forEach { it.destroy() }
        destroyables.clear()
        // Stops the event collector, the pending timeout and any snapshot fetch, since all of them
        // run in this scope.
        lifeCycleScope.cancel()

        getRoomEndEvent().currentStep()?.setResult(0)
        if (delay) {
            reportRoomEnd(reason)
        }
        // Each listener gets onRoomEnded before the registry is cleared, so none of them hears
        // anything after that.
        roomListenerRegistry.notifyListeners { onRoomEnded(reason) }
        //清除所有监听
        roomListenerRegistry.clear()
    }

    /**
     * Each call launches another collector. Events are handled one at a time on the main thread in
     * the order the flow emits them.
     */
    internal fun startListeningRoomEvents() {
        lifeCycleScope.launch {
            roomEventsFlow.collect {
                handleRoomEvents(it)
            }
        }
    }

    /**
     * The observer role is built directly because it is not looked up in the template. Any other
     * name must exist in the template, otherwise first throws NoSuchElementException.
     */
    private fun findRoleByName(name: String): RoomRole {
        return if (TextUtils.equals(name, RoomUtils.OBSERVER_ROLE)) {
            RoomRole(RoomUtils.OBSERVER_ROLE)
        } else {
            template.roles.first { it.name == name }
        }
    }

    /**
     * Read on each access, so a role set by changeMyObserverRole or by a role-change event shows
     * up at once.
     */
    private val localUserRole: String
        get() {
            return localMember.role.name
        }

    internal fun handleAuthEvents(add: Boolean) {
        // The auth service comes from the global NERoomKit instance, not from this room.
        val authService = NERoomKit.instance.getService(NEAuthService::class.java)
        if (add) {
            authService.addAuthListener(authEventListener)
        } else {
            authService.removeAuthListener(authEventListener)
        }
    }

    internal fun handleImEvents(add: Boolean) {
        if (add) {
            imRepository.addAuthListener(imEventListener)
        } else {
            imRepository.removeAuthListener(imEventListener)
        }
    }

    /**
     * Maps the server's reason string to an end reason; any unrecognized string gives UNKNOWN.
     */
    private fun handleCloseEvent(event: RoomClosedEvent) {
        shutdown(
            when (event.detail.reason) {
                "CLOSE_BY_MEMBER" -> NERoomEndReason.CLOSE_BY_MEMBER
                "CLOSE_BY_BACKEND" -> NERoomEndReason.CLOSE_BY_BACKEND
                "END_OF_LIFE" -> NERoomEndReason.END_OF_LIFE
                "ALL_MEMBERS_OUT" -> NERoomEndReason.ALL_MEMBERS_OUT
                else -> NERoomEndReason.UNKNOWN
            }
        )
    }

    /**
     * Closes the room only when the leave concerns this user on this device and no observer switch
     * explains it. The end reason is chosen in order: a SELF_KICK type gives KICK_BY_SELF, a
     * different operator gives KICK_OUT, and otherwise it is LEAVE_BY_SELF. For example, a leave
     * whose reason type is null, sent by an admin uuid, ends as KICK_OUT.
     */
    private fun handleSelfLeaveEvent(event: MemberLeaveInfo, operatorId: String) {
        if (event.userUuid != localUserUuid) {
            return
        }
        RoomLog.w(TAG, "self leave reason: ${event.reason}, isSelfObserver = ${isSelfObserver()}")
        // During an observer-role switch the server removes and re-adds this user, and that leave
        // must not close the room, also when it arrives after the switch's answer (an observer has
        // no member record left to lose).
        if (isChangingObserver || isSelfObserver()) {
            return
        }
        // A leave whose reason names a device other than DeviceId.value is ignored. A leave with
        // no device id goes on to shutdown.
        if (event.reason?.deviceId != null && event.reason!!.deviceId != DeviceId.value) {
            return
        }

        shutdown(
            when {
                event.reason?.type == "SELF_KICK" -> NERoomEndReason.KICK_BY_SELF
                (operatorId != localUserUuid) -> NERoomEndReason.KICK_OUT
                else -> NERoomEndReason.LEAVE_BY_SELF
            }
        )
    }

    /**
     * Applies one event through the dispatcher's editors. Dispatcher editors return null for
     * unknown members, and those members are skipped. Every event that gets past the closed check
     * is counted, whether it is live or replayed.
     */
    internal fun handleSingleRoomEvent(
        eventsDispatcher: EventsDispatcher,
        event: RoomEvent
    ) {
        if (closed) {
            RoomLog.w(TAG, "ignore room event due to closed: $event")
            return
        }
        totalEventCounts++

        if (event is RoomClosedEvent) {
            handleCloseEvent(event)
        } else if (event is SequenceRoomEvent) {
            when (event) {
                is RoomPropertyUpdateEvent -> handleRoomPropertyUpdateEvent(
                    eventsDispatcher.roomStatesEditor,
                    event
                )

                is RoomPropertyDeleteEvent -> handleRoomPropertyDeleteEvent(
                    eventsDispatcher.roomStatesEditor,
                    event
                )

                is MemberPropertyUpdateEvent -> handleMemberPropertyUpdateEvent(
                    eventsDispatcher,
                    event
                )

                is MemberPropertyDeleteEvent -> handleMemberPropertyDeleteEvent(
                    eventsDispatcher,
                    event
                )

                // The local user's own join (back from the observer role) keeps localMember.
                is MemberJoinRoomEvent -> eventsDispatcher.addMembers(
                    event.detail.members.filter { it.userUuid != localUserUuid }.map { createMember(it) }
                )

                is MemberLeaveRoomEvent -> {
                    // When the local user is among the leaving members, the event is handled only
                    // as the local leave, through handleSelfLeaveEvent.
                    val members = event.detail.members
                    val selfLeaveInfo = members.find { it.userUuid == localUserUuid }
                    if (selfLeaveInfo != null) {
                        handleSelfLeaveEvent(selfLeaveInfo, event.detail.operator.userUuid)
                    } else {
                        eventsDispatcher.removeMembers(
                            members.map {
                                Pair(
                                    it.userUuid, it.rtcUid
                                )
                            }
                        )
                    }
                }

                is MemberJoinChatroomEvent -> {
                    // Sets the chatroom flag for each listed member the dispatcher knows.
                    event.detail.members.forEach { memberInfo ->
                        eventsDispatcher.getMemberStatesEditor(
                            memberInfo.userUuid, memberInfo.rtcUid
                        )?.apply {
                            isInChatroom = true
                        }
                    }
                }

                is MemberLeaveChatroomEvent -> event.detail.members.forEach { memberInfo ->
                    eventsDispatcher.getMemberStatesEditor(memberInfo.userUuid, memberInfo.rtcUid)
                        ?.apply {
                            isInChatroom = false
                        }
                }

                is MemberJoinRtcChannelEvent -> event.detail.members.forEach { memberInfo ->
                    eventsDispatcher.getMemberStatesEditor(memberInfo.userUuid, memberInfo.rtcUid)
                        ?.apply {
                            // Only the server-side RTC flag changes here; the client-side flag is
                            // kept by addMembers and the RTC controller.
                            isInRtcChannelOnServerSide = true
                        }
                }

                is MemberLeaveRtcChannelEvent -> event.detail.members.forEach { memberInfo ->
                    eventsDispatcher.getMemberStatesEditor(memberInfo.userUuid, memberInfo.rtcUid)
                        ?.apply {
                            isInRtcChannelOnServerSide = false
                        }
                }

                is MemberStreamUpdateEvent -> handleMemberStreamUpdateEvent(eventsDispatcher, event)
                is MemberStreamDeleteEvent -> handleMemberStreamDeleteEvent(eventsDispatcher, event)
                is MemberStreamResetEvent -> handleMemberStreamResetEvent(eventsDispatcher, event)

                is MemberRoleChangeEvent -> eventsDispatcher.getMemberStatesEditor(
                    event.detail.member.userUuid, event.detail.member.rtcUid
                )?.apply {
                    // Throws NoSuchElementException if the new role is neither the observer role
                    // nor a template role.
                    role = findRoleByName(event.detail.role)
                }

                is MemberNameChangeEvent -> eventsDispatcher.getMemberStatesEditor(
                    event.detail.member.userUuid, event.detail.member.rtcUid
                )?.apply {
                    name = event.detail.userName
                }

                is RoomLiveChangeMessageEvent -> eventsDispatcher.roomStatesEditor.setLiveState(event.data)
                is RoomRemainingSecondsRenewEvent -> handleRoomRemainingSecondsRenewEvent(
                    eventsDispatcher, event
                )
            }
        }
    }

    /**
     * When both times are known, subtracts the seconds between the event and the dispatcher's ts.
     * For example, ts 1,000,000 ms and timestamp 940,000 ms give 60 s, so a renewal of 600 s
     * becomes 540. A null renewal gives -1.
     */
    private fun handleRoomRemainingSecondsRenewEvent(
        eventsDispatcher: EventsDispatcher,
        event: RoomRemainingSecondsRenewEvent
    ) {
        if (eventsDispatcher.ts != null && event.timestamp != null) {
            val duration = (eventsDispatcher.ts!! - event.timestamp!!) / 1000
            roomData.remainingSeconds = event.renewData.remainingSeconds?.minus(duration) ?: -1L
        } else {
            roomData.remainingSeconds = event.renewData.remainingSeconds ?: -1L
        }
    }

    /**
     * Only the fields present in the update are applied. Extra properties are merged with putAll,
     * not replaced. A whiteboard change records the operator and then recomputes which member is
     * sharing.
     */
    private fun handleRoomPropertyUpdateEvent(
        roomStatesEditor: RoomStatesHolder, event: RoomPropertyUpdateEvent
    ) {
        val properties = event.detail.properties
        properties.extraProperties?.also { roomStatesEditor.propertyHolder.putAll(it) }
        properties.wbSharingUuid?.also {
            roomStatesEditor.updateWhiteboardSharingInfo(it.value, event.operatorUuid)
            roomStatesEditor.updateWhiteboardSharingMember()
        }
        properties.live?.also {
            roomStatesEditor.setLiveState(it)
        }
    }

    /**
     * Deleting wbSharingUuid also clears the sharing info, and deleting live also clears the live
     * state. In every case the key is then removed from the generic property holder.
     */
    private fun handleRoomPropertyDeleteEvent(
        roomStatesEditor: RoomStatesHolder, event: RoomPropertyDeleteEvent
    ) {
        if (event.detail.key == "wbSharingUuid") {
            roomStatesEditor.updateWhiteboardSharingInfo(null, event.operatorUuid)
            roomStatesEditor.updateWhiteboardSharingMember()
        } else if (event.detail.key == "live") {
            roomStatesEditor.setLiveState(null)
        }
        roomStatesEditor.propertyHolder.remove(event.detail.key)
    }

    /**
     * An update for an unknown member is dropped. Only extraProperties is merged into the member's
     * holder.
     */
    private fun handleMemberPropertyUpdateEvent(
        eventsDispatcher: EventsDispatcher, event: MemberPropertyUpdateEvent
    ) {
        val memberStatesEditor = eventsDispatcher.getMemberStatesEditor(
            event.detail.operated.userUuid, event.detail.operated.rtcUid
        ) ?: return
        event.detail.properties.extraProperties?.also {
            memberStatesEditor.propertyHolder.putAll(it)
        }
    }

    private fun handleMemberPropertyDeleteEvent(
        eventsDispatcher: EventsDispatcher, event: MemberPropertyDeleteEvent
    ) {
        val memberStatesEditor = eventsDispatcher.getMemberStatesEditor(
            event.detail.operated.userUuid, event.detail.operated.rtcUid
        ) ?: return
        memberStatesEditor.propertyHolder.remove(event.detail.key)
    }

    /**
     * Only the stream kinds present in the event are changed. For each one, the operator record is
     * written together with the new on or off flag.
     */
    private fun handleMemberStreamUpdateEvent(
        eventsDispatcher: EventsDispatcher, event: MemberStreamUpdateEvent
    ) {
        val memberStatesEditor = eventsDispatcher.getMemberStatesEditor(
            event.detail.member.userUuid, event.detail.member.rtcUid
        ) ?: return
        val operatorUuid = event.detail.operator.userUuid
        event.detail.streams.also { streams ->
            if (streams.audio != null) {
                memberStatesEditor.audioStateOperatorRecord.set(streams.isAudioOn, operatorUuid)
                memberStatesEditor.isAudioOn = streams.isAudioOn
            }
            if (streams.video != null) {
                memberStatesEditor.videoStateOperatorRecord.set(streams.isVideoOn, operatorUuid)
                memberStatesEditor.isVideoOn = streams.isVideoOn
            }
            if (streams.subVideo != null) {
                memberStatesEditor.screenShareStateOperatorRecord.set(
                    streams.isSubVideoOn, operatorUuid
                )
                memberStatesEditor.isSharingScreen = streams.isSubVideoOn
            }
        }
    }

    /**
     * Stream types other than audio, video and subVideo leave the member unchanged.
     */
    private fun handleMemberStreamDeleteEvent(
        eventsDispatcher: EventsDispatcher, event: MemberStreamDeleteEvent
    ) {
        val memberStatesEditor = eventsDispatcher.getMemberStatesEditor(
            event.detail.member.userUuid, event.detail.member.rtcUid
        ) ?: return
        val operatorUuid = event.detail.operator.userUuid
        when (event.detail.streamType) {
            "audio" -> {
                memberStatesEditor.audioStateOperatorRecord.set(false, operatorUuid)
                memberStatesEditor.isAudioOn = false
            }

            "video" -> {
                memberStatesEditor.videoStateOperatorRecord.set(false, operatorUuid)
                memberStatesEditor.isVideoOn = false
            }

            "subVideo" -> {
                memberStatesEditor.screenShareStateOperatorRecord.set(false, operatorUuid)
                memberStatesEditor.isSharingScreen = false
            }
        }
    }

    /**
     * Turns all three streams off and clears their operator records.
     */
    private fun handleMemberStreamResetEvent(
        eventsDispatcher: EventsDispatcher, event: MemberStreamResetEvent
    ) {
        val memberStatesEditor = eventsDispatcher.getMemberStatesEditor(
            event.detail.member.userUuid, event.detail.member.rtcUid
        ) ?: return
        memberStatesEditor.audioStateOperatorRecord.clear()
        memberStatesEditor.isAudioOn = false
        memberStatesEditor.videoStateOperatorRecord.clear()
        memberStatesEditor.isVideoOn = false
        memberStatesEditor.screenShareStateOperatorRecord.clear()
        memberStatesEditor.isSharingScreen = false
    }

    /**
     * With buffering (eventBuffMillis above 0), the event is stored by sequence, latestSequence is
     * raised and a timeout is scheduled. Without buffering, only an event newer than
     * latestSequence starts a fetch. For example, with cur 5 and latest 5, event 8 sets latest to
     * 8 and fetches; a later event 7 does not fetch again.
     */
    private fun handleDiscontinueRoomEvent(event: SequenceRoomEvent) {
        RoomLog.w(TAG, "Handle discontinue event: cur=$curSequence, latest=$latestSequence")
        discontinueEventCounts++
        if (roomData.eventBuffMillis > 0) {
            this.latestSequence = max(event.sequence, this.latestSequence)
            pendingEvents.put(event.sequence, event)
            maxPendingEventsSize = max(maxPendingEventsSize, pendingEvents.size())
            RoomLog.w(
                TAG,
                "Add pending events: event=${event.getSimpleName()}-${event.sequence}" + ", size=${pendingEvents.size()}, fetching=${isFetchingSnapshot.get()}"
            )
            scheduleCheckPendingEventsJob("PendingEventAdded")
        } else if (event.sequence > this.latestSequence) {
            this.latestSequence = event.sequence
            fetchSnapshot(SEQUENCE_DISCONTINUE)
        }
    }

    /**
     * Schedules a timeout only when no fetch is running and no timeout is active, so the wait
     * counts from the first unresolved gap and is not restarted by later gaps. When the wait ends,
     * a fetch starts if anything is still pending.
     */
    private fun scheduleCheckPendingEventsJob(reason: String) {
        val canSchedule = !isFetchingSnapshot.get() &&
                (maxPendingEventJob == null || maxPendingEventJob?.isActive != true)
        RoomLog.w(TAG, "Schedule check pending events: reason=$reason, canSchedule=$canSchedule")
        if (canSchedule) {
            maxPendingEventJob = lifeCycleScope.launch {
                delay(roomData.eventBuffMillis)
                // If the gap closed meanwhile and the buffer is empty, this counts as a successful
                // pending round and nothing is fetched.
                if (pendingEvents.size() > 0) {
                    RoomLog.w(
                        TAG,
                        "Timeout to check pending events: cur=$curSequence, latest=$latestSequence" + ", size=${pendingEvents.size()}"
                    )
                    fetchSnapshot(SEQUENCE_DISCONTINUE)
                } else {
                    successfulPendingCounts++
                    RoomLog.w(
                        TAG,
                        "Timeout to check pending events and no pending events"
                    )
                }
            }
        }
    }

    /**
     * Called when the buffer drains and before each snapshot fetch, which supersedes the buffered
     * events.
     */
    private fun unscheduleCheckPendingEventsJob() {
        maxPendingEventJob?.cancel()
        maxPendingEventJob = null
    }

    /**
     * Takes pending events that continue curSequence without a break and replays them in one
     * batch. Keys below the expected sequence are dropped as stale. For example, with cur 5 and
     * pending {4, 6, 7, 9}: 4 is dropped, 6 and 7 are taken, and 8 is missing, so 9 stays. Events
     * 6 and 7 are replayed, and the timeout stays scheduled for 9.
     */
    internal fun tryHandlePendingEvents() {
        if (pendingEvents.size() > 0) {
            val sequentialEvents = ArrayList<RoomEvent>()
            var seq = curSequence
            // 依次取出与当前序列号连续的待处理事件，丢弃已过期的事件
            while (true) {
                seq++
                var found = false
                while (pendingEvents.size() > 0) {
                    val pendingEventSeq = pendingEvents.keyAt(0)
                    val pendingEvent = pendingEvents.valueAt(0)
                    if (pendingEventSeq < seq) {
                        pendingEvents.remove(pendingEventSeq)
                    } else if (pendingEventSeq == seq) {
                        pendingEvents.remove(pendingEventSeq)
                        sequentialEvents.add(pendingEvent)
                        found = true
                        break
                    } else {
                        break
                    }
                }
                if (!found) {
                    break
                }
            }
            // Checked before the replay: a non-empty buffer keeps or starts the timeout, and an
            // empty one cancels it.
            val pendingEventsSize = pendingEvents.size()
            if (pendingEventsSize > 0) {
                scheduleCheckPendingEventsJob("PendingEventsNotEmpty($pendingEventsSize)")
            } else {
                unscheduleCheckPendingEventsJob()
                successfulPendingCounts++
            }
            if (sequentialEvents.isNotEmpty()) {
                maxReplayEventsSize = max(maxReplayEventsSize, sequentialEvents.size)
                successfulReplayCounts++
                replayRoomEvents(sequentialEvents)
            }
        }
    }

    /**
     * Only SequenceRoomEvent instances are acted on here. An event carrying a snapshot replaces
     * state. An event at curSequence + 1, or one with sequence -1, is applied now. An event
     * further ahead counts as a gap. An event at or below curSequence falls through and is
     * ignored.
     */
    private fun handleRoomEvents(event: RoomEvent) {
        if (event is SequenceRoomEvent) {
            RoomLog.i(TAG, "Handle sequential room event: cur=$curSequence, event=${event.getSimpleName()}-${event.sequence}")
        }
        if (event is SequenceRoomEvent) {
            // The snapshot is Base64-decoded, gunzipped and parsed as RoomSnapshotResult. A
            // missing local user is checked first, then the snapshot is applied without member
            // notifications. The event itself is not dispatched.
            if (!TextUtils.isEmpty(event.snapshot)) {
                val snapshot = Base64.decode(event.snapshot, Base64.DEFAULT)
                val json = snapshot.gzipDecompress()
                val snapshotResponse = GsonBuilder.gson.fromJson(json, RoomSnapshotResult::class.java)
                handleMySelfState(snapshotResponse)
                updateRoomData(snapshotResponse, false)
                return
            }
        }

        // Sequence -1 marks an event applied without checking order and without moving
        // curSequence.
        if (event is SequenceRoomEvent && (event.sequence == curSequence + 1 || event.sequence == -1)) {
            if (event.sequence != -1) {
                updateSequence(event.sequence)
            }

            eventsDispatcherFactory.beginSequential { eventsDispatcher ->
                handleSingleRoomEvent(eventsDispatcher, event)
            }

            // Applying this event may close a gap, so events buffered behind it are tried now.
            tryHandlePendingEvents()
        } else if (event is SequenceRoomEvent && event.sequence > curSequence + 1) {
            handleDiscontinueRoomEvent(event)
        }
    }

    /**
     * Absence from a pushed snapshot counts as being kicked, unless the local user holds the
     * observer role or a role switch is in progress.
     */
    private fun handleMySelfState(snapshotResponse: RoomSnapshotResult) {
        if (!snapshotResponse.snapshot.members.any { it.userUuid == localUserUuid } && !isSelfObserver() && !isChangingObserver) {
            shutdown(NERoomEndReason.KICK_OUT)
        }
    }

    /**
     * Reading rtcController here builds the controller if it does not exist yet.
     */
    internal fun handleLocalMemberPermissions(localMember: NERoomMember) {
        rtcController.onMemberRoleChanged(localMember)
    }

    /**
     * Replays events through a replay dispatcher. ts, when given, lets remaining-seconds renewals
     * subtract elapsed time. Afterwards the sequence moves to the last SequenceRoomEvent's
     * sequence, so the list must contain at least one, because last throws otherwise.
     */
    internal fun replayRoomEvents(events: List<RoomEvent>, ts: Long? = null) {
        if (events.isEmpty()) {
            return
        }
        RoomLog.i(
            TAG,
            "start replay room events: size=${events.size}" + ", events=${events.joinToString(
                separator = " -> "
            ) {
                "${it.getSimpleName()}${if (it is SequenceRoomEvent) "-${it.sequence}" else ""}"
            }}"
        )
        val startTs = SystemClock.elapsedRealtime()
        eventsDispatcherFactory.beginReplay { eventsDispatcher ->
            eventsDispatcher.ts = ts
            events.forEach {
                handleSingleRoomEvent(eventsDispatcher, it)
            }
        }
        val endSequenceEvent = events.last { it is SequenceRoomEvent } as SequenceRoomEvent
        updateSequence(endSequenceEvent.sequence)
        RoomLog.i(
            TAG,
            "Finish replay room events: curSeq=$curSequence, latestSeq=$latestSequence" + ", elapsed=${SystemClock.elapsedRealtime() - startTs}ms"
        )
    }

    /**
     * A separate report event is built and sent for each change of audio or video state.
     */
    internal fun reportAVStateChanged(type: String, mute: Boolean) {
        val event = IntervalEvent("RoomKit_av_state_changed")
        event.addCommonParams(joinResult)
        event.addParam("type", type)
        event.addParam("mute", mute)
        RoomReporter.reportEvent(event)
    }

    /**
     * Runs the notification through postLaunch instead of calling listeners inline from the state
     * change.
     */
    internal fun notifyListenersDelay(action: (NERoomListener) -> Unit) {
        postLaunch {
            notifyListeners(action)
        }
    }

    /**
     * true is reported as Reconnect and false as Disconnect.
     */
    private fun notifyRoomConnectState() {
        roomListenerRegistry.notifyListeners {
            RoomLog.i(TAG, "notifyRoomConnectState,isRoomConnected:$isRoomConnected")
            val type = if (isRoomConnected) {
                NERoomConnectType.Reconnect
            } else {
                NERoomConnectType.Disconnect
            }
            onRoomConnectStateChanged(type)
        }
    }

    /**
     * The room counts as connected only when both IM and RTC are connected; for example, IM down
     * with RTC up gives Disconnect.
     */
    private fun updateRoomConnectState() {
        isRoomConnected = isIMConnected && isRtcConnected
    }

    private fun notifyListeners(action: (NERoomListener) -> Unit) {
        roomListenerRegistry.notifyListeners(action)
    }

    /**
     * Takes the pending room-end event and clears the field, so each event is reported at most
     * once; a second call finds null and does nothing. The reason is sent in its camel-case name
     * along with the result code.
     */
    private fun reportRoomEnd(
        reason: NERoomEndReason,
        errorCode: Int = 0,
    ) {
        val roomEnd = roomEndEvent
        roomEndEvent = null
        roomEnd?.apply {
            this.setResult(errorCode)
            this.addParam("reason", reason.getCamelCaseName())
            RoomReporter.reportEvent(this)
        }
    }

    /**
     * reified T lets the repository class be passed without naming it at each call site.
     */
    private inline fun <reified T : RetrofitRepository<*>> ofRepo(): T {
        return RepositoryCenter.ofRepo(T::class.java, authorizationProvider)
    }

    /**
     * Builds member state from a server member record. The whiteboard flag compares against
     * roomData's current sharing uuid, and the role lookup follows findRoleByName.
     */
    private fun createMember(memberInfo: RoomMember): RoomMemberImpl {
        return RoomMemberImpl(
            knownUuid = memberInfo.userUuid,
            knownRtcUid = memberInfo.rtcUid,
            name = memberInfo.userName,
            avatar = memberInfo.userIcon,
            role = findRoleByName(memberInfo.role),
            isAudioOn = memberInfo.streams.isAudioOn,
            isVideoOn = memberInfo.streams.isVideoOn,
            isInRtcChannel = memberInfo.properties.states?.isInRtcChannel ?: false,
            isInChatroom = memberInfo.properties.states?.isInChatroom ?: false,
            isSharingScreen = memberInfo.streams.isSubVideoOn,
            isSharingWhiteboard = isMemberWhiteboardSharing(memberInfo.userUuid),
            propertyMap = memberInfo.properties.extraProperties,
            clientType = NEClientType.fromValue(memberInfo.clientType.uppercase(Locale.getDefault())),
        )
    }

    /**
     * Switching to a normal role rejoins through joinRoom and replaces joinResult. Switching to
     * the observer role goes through joinRoomAsObserver. In both cases the local role and chatroom
     * tags change only when the code is 0.
     */
    private fun changeMyObserverRole(role: String, callback: NECallback<Unit>) {
        RoomLog.api(TAG, "changeMyRole role = $role")
        launch(callback) {
            // Only the role differs from the original join parameters.
            val newParams = params.copy(role = role)
            if (!TextUtils.equals(role, RoomUtils.OBSERVER_ROLE)) {
                val joinRoom = roomRepository.joinRoom(newParams, options)
                RoomLog.i(
                    TAG,
                    "changeMyRole joinRoom code = ${joinRoom.code} msg = ${joinRoom.msg}"
                )
                if (joinRoom.code == 0) {
                    // On code 0 the new join result replaces the old one, and data is expected to
                    // be present.
                    joinResult = joinRoom.data!!
                    roomData.localMember.role = findRoleByName(role)
                    chatController.updateChatroomTags(
                        RoomUtils.getChatroomTags(role),
                        RoomUtils.getChatroomNotifyTags(),
                        null
                    )
                }
                NEResult<Unit>(joinRoom.code, joinRoom.requestId, joinRoom.msg)
            } else {
                // Raised only for the duration of the observer request; it is lowered before the
                // response code is checked.
                isChangingObserver = true
                val joinRoomAsObserver = roomRepository.joinRoomAsObserver(newParams, options)
                RoomLog.i(
                    TAG,
                    "changeMyRole joinRoomAsObserver code = ${joinRoomAsObserver.code} msg = ${joinRoomAsObserver.msg}"
                )
                isChangingObserver = false
                if (joinRoomAsObserver.code == 0) {
                    roomData.localMember.role = findRoleByName(role)
                    chatController.updateChatroomTags(
                        RoomUtils.getChatroomTags(role),
                        RoomUtils.getChatroomNotifyTags(),
                        null
                    )
                    // After a successful switch to the observer role, the local user leaves the
                    // RTC channel and listeners are told afterwards.
                    if (localMember.isInRtcChannel) {
                        // Leaves the RTC channel locally, then announces the leave through
                        // postLaunch.
                        rtcController.leaveLocalRtcChannel()
                        notifyListenersDelay(LocalMemberLeaveRtcNotifier(this@RoomContextImpl))
                    }
                }
                NEResult<Unit>(joinRoomAsObserver.code, joinRoomAsObserver.requestId, joinRoomAsObserver.msg)
            }
        }
    }

    internal fun isSelfObserver(): Boolean {
        return TextUtils.equals(localUserRole, RoomUtils.OBSERVER_ROLE)
    }

    /**
     * Unwraps each holder entry to its plain string value; a new map is built on each read.
     */
    override val roomProperties: Map<String, String>
        get() = roomData.propertyHolder.value.mapValues { it.value.value }

    fun getScreenSharingUserUuid(): String? {
        return screenShareUserUuid
    }

    override fun getMember(uuid: String): NERoomMember? {
        return roomData.getMember(uuid)
    }

    /**
     * Clears screen sharing on each removed member, then drops it from the uuid map and, when it
     * has an rtcUid, from the rtcUid map. Listeners hear onMembersLeft later, through postLaunch.
     */
    internal fun removeMembers(members: List<RoomMemberImpl>) {
        if (members.isEmpty()) return

        RoomLog.i(TAG, "remove members: ${members.joinToString { "uuid=${it.uuid} rtcUid=${it.rtcUid} clientType=${it.clientType.value} name=${it.name} role=${it.role.name}" }}")
        for (member in members) {
            member.isSharingScreen = false
            roomData.uid2members.remove(member.userUuid)
            if (member.rtcUid != null) {
                roomData.rtcId2members.remove(member.rtcUid)
            }
        }

        notifyListenersDelay { it.onMembersLeft(members) }
    }

    /**
     * Registers new member objects and merges state with any replaced entry for the same uuid.
     * Screen-share tracking follows each member's flag. A member that was recorded as sharing and
     * no longer shares clears the record and is notified at once, not later. Listeners hear joins,
     * and chatroom presence for members already in the chatroom, later through postLaunch unless
     * needNotifyListener is false.
     */
    internal fun addMembers(
        newMembers: List<RoomMemberImpl>,
        needNotifyListener: Boolean = true
    ) {
        if (newMembers.isEmpty()) return

        RoomLog.i(TAG, "add members: ${newMembers.joinToString { "uuid=${it.uuid} rtcUid=${it.rtcUid} clientType=${it.clientType.value} name=${it.name} role=${it.role.name}" }}")
        for (member in newMembers) {
            member.addPropertyChangeListener(memberPropertyChangeListener)

            // put returns the object this member replaces, if any.
            val oldMember = roomData.uid2members.put(member.userUuid, member)
            if (member.rtcUid != null) {
                roomData.rtcId2members[member.rtcUid] = member
            }

            if (member.isSharingScreen) {
                screenShareUserUuid = member.uuid
            } else if (screenShareUserUuid == member.uuid) {
                //远端数据同步时，判断成员当前屏幕共享状态，是否与之前记录的状态一致
                screenShareUserUuid = null
                notifyListeners(ScreenShareStateNotifier(member))
            }

            // When the rtcUid changed, the old rtcUid mapping is removed, and the old object gets
            // the new stream flags so holders of that object see current values.
            if (oldMember != null && oldMember.rtcUid != member.rtcUid) {
                roomData.rtcId2members.remove(oldMember.rtcUid)
                oldMember.isSharingScreen = member.isSharingScreen
                oldMember.isAudioOn = member.isAudioOn
                oldMember.isVideoOn = member.isVideoOn
            }
            // With the same rtcUid, the client-side RTC flag carries over from the old object.
            // Otherwise it takes the value stored under this rtcUid in pendingJoinedRtcIds,
            // removing the entry so it is used only once.
            member.isInRtcChannelOnClientSide = if (oldMember != null && oldMember.rtcUid == member.rtcUid) {
                oldMember.isInRtcChannelOnClientSide
            } else {
                roomData.pendingJoinedRtcIds.remove(member.rtcUid.toString())
            }
        }

        // Membership changed, so the member marked as whiteboard sharer is recomputed.
        roomData.updateWhiteboardSharingMember()

        if (needNotifyListener) notifyListenersDelay { listener: NERoomListener ->
            MembersJoinNotifier(newMembers)(listener)
            newMembers.mapNotNull { member -> member.takeIf { it.isInChatroom } }.forEach {
                listener.onMemberChatroomChanged(it)
            }
        }
    }

    /**
     * Built on each read from the uuid map, leaving out the local user.
     */
    override val remoteMembers: List<NERoomMember>
        get() {
            return roomData.uid2members.values.filter { it.userUuid != localUserUuid }
        }

    override val isRoomLocked: Boolean
        get() = roomData.isLocked

    override fun addRoomListener(listener: NERoomListener) {
        roomListenerRegistry.addListener(listener)
    }

    override fun removeRoomListener(listener: NERoomListener) {
        roomListenerRegistry.removeListener(listener)
    }

    /**
     * Changing the local user's role to or from the observer role goes through
     * changeMyObserverRole. Every other change is one server request.
     */
    override fun changeMemberRole(userUuid: String, role: String, callback: NECallback<Unit>) {
        RoomLog.i(TAG, "changeMemberRole: $userUuid $role")
        // A role change for the local user to or from the observer role needs a rejoin. All other
        // role changes only update member info on the server.
        if (TextUtils.equals(userUuid, localUserUuid) &&
            (TextUtils.equals(localUserRole, RoomUtils.OBSERVER_ROLE) ||
                    TextUtils.equals(role, RoomUtils.OBSERVER_ROLE))
        ) {
            changeMyObserverRole(role, callback)
            return
        }
        launch(callback) {
            roomRepository
                .changeMemberInfo(
                    roomUuid = roomUuid, userUuid = userUuid, role = role
                )
        }
    }

    /**
     * 修改自己的昵称。
     *
     * @param name    新的昵称。
     * @param callback 操作回调。
     */
    override fun changeMyName(name: String, callback: NECallback<Unit>) {
        RoomLog.i(TAG, "changeMyName: $name")
        // The local name and listeners are updated only after the server reports success.
        launch(callback) {
            roomRepository.changeMemberInfo(
                roomUuid = roomUuid,
                userUuid = localUserUuid,
                userName = name
            ).onSuccess {
                ChangeMyNameAction(this@RoomContextImpl, name)()
                notifyListeners { listener ->
                    listener.onMyNameChanged(name)
                }
            }
        }
    }

    override fun handOverMyRole(userUuid: String, callback: NECallback<Unit>) {
        RoomLog.i(TAG, "handOverMyRole: $userUuid $localUserRole")
        launch(callback) {
            roomRepository.handOverMyRole(roomUuid, userUuid)
        }
    }

    /**
     * 管理端将成员踢出房间。
     *
     * @param userUuid 待踢出成员的用户ID。
     * @param callback 操作回调。
     */
    override fun kickMemberOut(userUuid: String, callback: NECallback<Unit>) {
        RoomLog.i(TAG, "kickMemberOut: $userUuid")
        launch(callback) {
            roomRepository.deleteMember(roomUuid, userUuid)
        }
    }

    /**
     * 开发人员调用该方法离开房间。
     *
     * @param callback 操作结果回调。
     */
    override fun leaveRoom(callback: NECallback<Unit>) {
        RoomLog.i(TAG, "leave room")
        // This coroutine is not started in lifeCycleScope, so it keeps running after shutdown
        // cancels that scope. The room closes locally first with reporting held back; the server
        // delete's result then closes the step and is reported with LEAVE_BY_SELF.
        launch(callback) {
            // Builds the room-end event before shutdown, so the duration is measured at the leave
            // request.
            getRoomEndEvent().run {
                shutdown(NERoomEndReason.LEAVE_BY_SELF, false)
                beginStep("server_leave")
                roomRepository.deleteMember(roomUuid, localUserUuid).also {
                    this.currentStep()?.setResult(it)
                }.also {
                    reportRoomEnd(NERoomEndReason.LEAVE_BY_SELF, it.code)
                }
            }
        }
    }

    /**
     * 结束房间，进入房间的成员都会被踢出房间。
     *
     * @param isForce  是否强制关闭，为true时先在本地关闭房间。
     * @param callback 操作回调。
     */
    override fun endRoom(isForce: Boolean, callback: NECallback<Unit>) {
        RoomLog.i(TAG, "end room")
        // A forced end closes locally first and reports LEAVE_BY_SELF with the server's code. An
        // unforced end reports CLOSE_BY_MEMBER only when the request fails; on success the event
        // stays pending for a later shutdown to report.
        launch(callback) {
            getRoomEndEvent().run {
                if (isForce) {
                    shutdown(NERoomEndReason.LEAVE_BY_SELF, delay = false)
                }
                beginStep("server_end")
                roomRepository.endRoom(roomUuid).also {
                    this.currentStep()?.setResult(it)
                }.also {
                    if (isForce) {
                        reportRoomEnd(NERoomEndReason.LEAVE_BY_SELF, it.code)
                    } else if (!it.isSuccess) {
                        reportRoomEnd(NERoomEndReason.CLOSE_BY_MEMBER, it.code)
                    }
                }
            }
        }
    }

    override fun lockRoom(callback: NECallback<Unit>) {
        RoomLog.i(TAG, "lock room")
        // Locking stores the lock property as a map with value 1, and unlocking deletes that key;
        // isRoomLocked reads the resulting state from roomData.
        launch(callback) {
            roomRepository
                .updateRoomProperty(
                    roomUuid = roomUuid,
                    key = "lock",
                    propertyValue = mapOf("value" to 1)
                )
        }
    }

    override fun unlockRoom(callback: NECallback<Unit>) {
        RoomLog.i(TAG, "unlock room")
        launch(callback) {
            roomRepository
                .deleteRoomProperty(
                    roomUuid = roomUuid, key = "lock"
                )
        }
    }

    override fun updateRoomProperty(
        key: String, value: String, associatedUserUuid: String?, callback: NECallback<Unit>
    ) {
        // The string value is sent wrapped in a map under the key value.
        launch(callback) {
            roomRepository.updateRoomProperty(
                roomUuid = roomUuid,
                key = key,
                propertyValue = mapOf(
                    "value" to value,
                ),
                associatedUserUuid = associatedUserUuid
            )
        }
    }

    override fun deleteRoomProperty(key: String, callback: NECallback<Unit>) {
        launch(callback) {
            roomRepository.deleteRoomProperty(
                roomUuid = roomUuid, key = key
            )
        }
    }

    override fun updateMemberProperty(
        userUuid: String, key: String, value: String, callback: NECallback<Unit>
    ) {
        launch(callback) {
            roomRepository.updateMemberProperty(
                roomUuid = roomUuid, userUuid = userUuid, key = key, propertyValue = mapOf(
                    "value" to value,
                )
            )
        }
    }

    override fun deleteMemberProperty(userUuid: String, key: String, callback: NECallback<Unit>) {
        launch(callback) {
            roomRepository.deleteMemberProperty(
                roomUuid = roomUuid, userUuid = userUuid, key = key
            )
        }
    }

    override fun addRtcStatsListener(listener: NERoomRtcStatsListener) {
        RoomLog.i(TAG, "addRtcStatsListener,listener:$listener")
        // The helper is created for the first listener and reused after that; shutdown stops it
        // and drops it.
        if (rtcStatsHelper == null) {
            rtcStatsHelper = RtcStatsHelper(roomData = roomData)
        }
        rtcStatsHelper?.addRtcStatsListener(listener)
    }

    override fun removeRtcStatsListener(listener: NERoomRtcStatsListener) {
        RoomLog.i(TAG, "removeRtcStatsListener,listener:$listener")
        rtcStatsHelper?.removeRtcStatsListener(listener)
    }

    /**
     * Replaces room-level state from a snapshot. The current live password is copied into the
     * snapshot's live info before it replaces the live state. The whiteboard sharing info is set
     * with no operator. Extra properties are reset, not merged.
     */
    private fun updateRoomInfo(roomDetail: RoomDetail) {
        roomData.roomName = roomDetail.roomName
        roomData.remainingSeconds = roomDetail.remainingSeconds ?: -1L
        roomDetail.properties.live?.also { liveInfo ->
            liveInfo.password = roomData.liveState?.password
        }
        roomData.setLiveState(roomDetail.properties.live)
        roomData.updateWhiteboardSharingInfo(
            roomDetail.properties.wbSharingUuid?.value, null
        )
        roomData.propertyHolder.reset(roomDetail.properties.extraProperties)
    }

    /**
     * Overwrites every field from the server record. Only the server-side RTC flag is set, and
     * extra properties are reset, not merged.
     */
    private fun updateMemberInfo(member: RoomMemberImpl, dto: RoomMember) {
        member.name = dto.userName
        member.avatar = dto.userIcon
        member.role = findRoleByName(dto.role)
        member.isInRtcChannelOnServerSide = dto.properties.states?.isInRtcChannel ?: false
        member.isInChatroom = dto.properties.states?.isInChatroom ?: false
        member.isAudioOn = dto.streams.isAudioOn
        member.isVideoOn = dto.streams.isVideoOn
        member.isSharingScreen = dto.streams.isSubVideoOn
        member.isSharingWhiteboard = isMemberWhiteboardSharing(member.userUuid)
        member.propertyHolder.reset(dto.properties.extraProperties)
    }

    /**
     * 更新数据，已经是最新不更新。否则更新
     *
     * @param snapshotResult
     */
    internal fun updateRoomData(snapshotResult: RoomSnapshotResult, needNotifyListener: Boolean = true) {
        // A snapshot older than latestSequence is rejected, while an equal one is applied; for
        // example, with latest 10, snapshot 9 is ignored and 10 is applied. Members are matched by
        // uuid and the same rtcUid. A member whose rtcUid changed gets a new object, which
        // addMembers puts in place of the old one.
        val sequence = snapshotResult.sequence
        if (sequence < latestSequence) {
            RoomLog.w(
                TAG,
                "illegal sequence, cur=$curSequence, latest=$latestSequence, actual=$sequence"
            )
            return
        }

        RoomLog.i(TAG, "update room data")

        // 更新房间信息以及更新序列号
        updateSequence(sequence)
        updateRoomInfo(snapshotResult.snapshot.room)

        // 更新成员信息
        val newMembers = mutableListOf<RoomMemberImpl>()
        snapshotResult.snapshot.members.forEach { dto ->
            roomData.uid2members[dto.userUuid]?.takeIf { it.rtcUid == dto.rtcUid }?.also {
                updateMemberInfo(it, dto)
            } ?: run {
                newMembers.add(createMember(dto))
            }
        }

        // Computed before addMembers. It takes every uuid missing from the snapshot, except the
        // local user, who is never removed here.
        val removedMembers = roomData.uid2members.minus(snapshotResult.snapshot.members.map { it.userUuid }).minus(listOf(localUserUuid)).values.toList()

        addMembers(newMembers, needNotifyListener)
        removeMembers(removedMembers)

        roomData.updateWhiteboardSharingMember()
        // The local member's role may have changed, so RTC permissions are reapplied.
        handleLocalMemberPermissions(localMember)
    }

    internal fun isMemberWhiteboardSharing(uuid: String): Boolean {
        return roomData.whiteboardSharingUuid == uuid
    }

    /**
     * 拉取快照中超过1分钟触发该异常，进行房间销毁操作
     */
    private fun fetchSnapshot(reason: String, trigger: Int? = null) {
        // Waits for the RTC controller's audio and video sync jobs, then claims the fetch flag; a
        // concurrent call that loses compareAndSet returns without fetching. Buffered events are
        // dropped from scheduling, since the snapshot supersedes them.
        RoomLog.i(TAG, "fetch room snapshot: $reason")
        lifeCycleScope.launch {
            rtcController.waitUntilAudioAndVideoSyncJobsFinished()
            if (!isFetchingSnapshot.compareAndSet(false, true)) {
                return@launch
            }
            unscheduleCheckPendingEventsJob()
            // A fetch that takes longer than one minute closes the room with SYNC_DATA_ERROR. A
            // fetch stopped by a 1004 or 1021 code or by the room closing returns false.
            val succeeded = withTimeoutOrNull(1.minutes) {
                try {
                    RoomLog.i(TAG, "fetching room snapshot: reason=$reason, trigger=$trigger")
                    FetchSnapshotWithRetry(this@RoomContextImpl, reason, trigger)(this)
                } finally {
                    isFetchingSnapshot.set(false)
                }
            }
            // withTimeoutOrNull yields null only when the minute runs out; the finally block has
            // already cleared the flag by then.
            if (succeeded == null) {
                RoomLog.e(TAG, "fetch room snapshot timeout, error too many times")
                shutdown(NERoomEndReason.SYNC_DATA_ERROR)
            }
        }
    }

    /**
     * Allows at most one fetch per second; for example, calls at 5,000 ms and 5,600 ms run only
     * the first, and a call at 6,000 ms runs again.
     */
    internal fun fetchSnapshotThrottled(reason: String, trigger: Int? = null) {
        val curTime = SystemClock.elapsedRealtime()
        if (curTime - lastFetchSnapshotTime < 1000L) {
            return
        }
        lastFetchSnapshotTime = curTime

        fetchSnapshot(reason, trigger)
    }

    internal fun incrementFetchCount(reason: String) {
        fetchSnapshotCounts[reason] = (fetchSnapshotCounts[reason] ?: 0) + 1
    }

    /**
     * Moves only forward. Both fields take the new value, so latestSequence drops to it even if it
     * was higher; for example, with cur 5 and latest 9, updateSequence(7) sets both to 7.
     */
    private fun updateSequence(sequence: Int) {
        if (sequence > curSequence) {
            curSequence = sequence
            latestSequence = sequence
        }
    }

    /**
     * Logs the fetch counts per reason and the event counters; called once, from shutdown.
     */
    private fun outputStatistics() {
        RoomLog.i(
            TAG,
            "fetch snapshot counts: ${fetchSnapshotCounts.entries.joinToString { "${it.key}:${it.value}" }}"
        )
        RoomLog.i(
            TAG,
            "eventBuffMillis=${roomData.eventBuffMillis}" + ", total=$totalEventCounts, discontinues=$discontinueEventCounts" + ", successfulPending=$successfulPendingCounts, successReplay=$successfulReplayCounts" + ", maxPending=$maxPendingEventsSize, maxReplaySize=$maxReplayEventsSize"
        )
    }
}
