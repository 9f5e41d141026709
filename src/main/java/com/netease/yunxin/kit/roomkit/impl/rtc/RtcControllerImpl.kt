/*
 * Bridges the room API to a per-room RTC engine. It turns room member uuids into numeric RTC uids
 * through roomData, passes audio, video, effect, mixing and subscription calls to the engine
 * repository, and turns engine callbacks into listener notifications and member presence flags.
 * Local mute acts on the engine first and then syncs the server in a background job; local unmute
 * waits for the server and only then enables capture. Audio publishing is the OR of a microphone
 * flag and an audio-share flag, and engine return codes reach the reported IntervalEvent through
 * lastRtcErrorCode. Joins are serialized by a mutex, and destroy detaches the engine listener
 * before releasing the engine.
 */
package com.netease.yunxin.kit.roomkit.impl.rtc

import android.content.Intent
import android.media.projection.MediaProjection
import com.netease.lava.api.IVideoRender
import com.netease.lava.nertc.sdk.NERtcCallbackEx
import com.netease.lava.nertc.sdk.NERtcMediaRelayParam
import com.netease.lava.nertc.sdk.NERtcOption
import com.netease.lava.nertc.sdk.NERtcUserJoinExtraInfo
import com.netease.lava.nertc.sdk.NERtcUserLeaveExtraInfo
import com.netease.lava.nertc.sdk.audio.NERtcAudioFrameRequestFormat
import com.netease.lava.nertc.sdk.audio.NERtcAudioStreamType
import com.netease.lava.nertc.sdk.audio.NERtcCreateAudioEffectOption
import com.netease.lava.nertc.sdk.audio.NERtcCreateAudioMixingOption
import com.netease.lava.nertc.sdk.audio.NERtcReverbParam
import com.netease.lava.nertc.sdk.stats.NERtcAudioVolumeInfo
import com.netease.lava.nertc.sdk.video.NERtcScreenConfig
import com.netease.lava.nertc.sdk.video.NERtcVideoConfig
import com.netease.yunxin.kit.common.utils.ListenerRegistry
import com.netease.yunxin.kit.common.utils.toLongOrNull
import com.netease.yunxin.kit.corekit.report.IntervalEvent
import com.netease.yunxin.kit.roomkit.api.NECallback
import com.netease.yunxin.kit.roomkit.api.NEEncryptionMode
import com.netease.yunxin.kit.roomkit.api.NERoomKit
import com.netease.yunxin.kit.roomkit.api.NERoomListener
import com.netease.yunxin.kit.roomkit.api.NERoomMember
import com.netease.yunxin.kit.roomkit.api.NERoomRtcAudioFrameObserver
import com.netease.yunxin.kit.roomkit.api.NERoomRtcController
import com.netease.yunxin.kit.roomkit.api.NERoomVideoFrame
import com.netease.yunxin.kit.roomkit.api.model.NEAudioDumpType
import com.netease.yunxin.kit.roomkit.api.model.NEAudioOutputDevice
import com.netease.yunxin.kit.roomkit.api.model.NEMemberVolumeInfo
import com.netease.yunxin.kit.roomkit.api.model.NERoomCreateAudioEffectOption
import com.netease.yunxin.kit.roomkit.api.model.NERoomCreateAudioMixingOption
import com.netease.yunxin.kit.roomkit.api.model.NERoomReverbParam
import com.netease.yunxin.kit.roomkit.api.model.NERoomRtcAudioFrameRequestFormat
import com.netease.yunxin.kit.roomkit.api.model.NERoomRtcAudioStreamType
import com.netease.yunxin.kit.roomkit.api.model.NERtcServerConfig
import com.netease.yunxin.kit.roomkit.api.model.NEVideoStreamType
import com.netease.yunxin.kit.roomkit.api.service.NEJoinRoomOptions
import com.netease.yunxin.kit.roomkit.api.service.NERoomService
import com.netease.yunxin.kit.roomkit.api.view.NERoomVideoView
import com.netease.yunxin.kit.roomkit.impl.CallbackExt
import com.netease.yunxin.kit.roomkit.impl.ContextRegistry
import com.netease.yunxin.kit.roomkit.impl.IDestroyable
import com.netease.yunxin.kit.roomkit.impl.IntervalEventCallback
import com.netease.yunxin.kit.roomkit.impl.RoomContextImpl
import com.netease.yunxin.kit.roomkit.impl.addCommonParams
import com.netease.yunxin.kit.roomkit.impl.setResult
import com.netease.yunxin.kit.roomkit.impl.model.JoinRoomResult
import com.netease.yunxin.kit.roomkit.impl.model.LocalRoomMemberImpl
import com.netease.yunxin.kit.roomkit.impl.model.NEResult
import com.netease.yunxin.kit.roomkit.impl.model.PermissionStreams
import com.netease.yunxin.kit.roomkit.impl.model.RoomData
import com.netease.yunxin.kit.roomkit.impl.model.RoomTemplateResult
import com.netease.yunxin.kit.roomkit.impl.model.onFailure
import com.netease.yunxin.kit.roomkit.impl.model.onSuccess
import com.netease.yunxin.kit.roomkit.impl.model.onSuccessWithData
import com.netease.yunxin.kit.roomkit.impl.repository.RoomRepository
import com.netease.yunxin.kit.roomkit.impl.repository.RtcRepository
import com.netease.yunxin.kit.roomkit.impl.utils.ObservableState
import com.netease.yunxin.kit.roomkit.impl.utils.RoomLog
import com.netease.yunxin.kit.roomkit.impl.utils.RoomReporter
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * roomData supplies both lookup tables used throughout: uid2members, keyed by user uuid, and
 * rtcId2members, keyed by the RTC uid as a decimal string. onRTCConnectStateChanged receives true
 * after a successful rejoin and false for connection state 4. onRtcDisconnect receives the
 * engine's disconnect reason unchanged.
 */
internal class RtcControllerImpl(
  private val options: NEJoinRoomOptions,
  private val serverConfig: NERtcServerConfig?,
  private val templateResult: RoomTemplateResult,
  private val joinResult: JoinRoomResult,
  internal val roomData: RoomData,
  private val roomListenerRegistry: ListenerRegistry<NERoomListener>,
  private val onRTCConnectStateChanged: (Boolean) -> Unit,
  internal val retrofitRoomService: RoomRepository,
  internal val retrofitRtcService: RtcRepository,
  internal val onSyncStateError: () -> Unit,
  private val onRtcDisconnect: ((Int) -> Unit),
) : PreviewControllerImpl(roomData.roomUuid), NERoomRtcController, IDestroyable {

  companion object {
    internal const val TAG = "RtcControllerImpl"
    /**
     * Millisecond values: 60 * 1000L is 60000 ms and 15 * 1000L is 15000 ms, while
     * STREAM_ACTION_RETRY is a plain count of 3.
     */
    internal const val STREAM_ACTION_TIMEOUT = 60 * 1000L
    internal const val STREAM_ACTION_DELAY = 15 * 1000L
    internal const val STREAM_ACTION_RETRY = 3
  }

  /**
   * These three joinResult values decide isSupported. All of rtcCid, rtcUid and rtcKey must be
   * non-null and non-empty, or init skips engine setup entirely.
   */
  private val rtcCid: String? = joinResult.room.rtcCid

  internal val rtcUid: String? = joinResult.member.rtcUid

  private val rtcKey: String? = joinResult.member.rtcKey

  internal val roomUuid: String = joinResult.room.roomUuid

  internal val userUuid: String = joinResult.member.userUuid

  /**
   * Captured once from roomData.localMember at construction. The in-channel checks read this
   * reference, while state writes go through roomData.localMember.
   */
  private val myself: LocalRoomMemberImpl = roomData.localMember

  /**
   * True only after enableLocalAudio gets 0 from the engine, and reset by disableLocalAudio.
   * destroy reads it to decide whether capture must be turned off. videoEnabled below follows the
   * same rule for video.
   */
  internal var audioEnabled = false

  private var videoEnabled = false

  /**
   * The per-room engine wrapper, fetched by roomUuid on first use. Every local engine call in this
   * class goes through it, while retrofitRtcService and retrofitRoomService carry the server
   * requests.
   */
  internal val rtcRepository by lazy { RTCRepository.getInstance(roomUuid) }

  /**
   * One counter serves both mute and unmute, so the later action always carries the larger number.
   * For example, a mute that takes 1 followed by an unmute that takes 2 lets the server order the
   * two requests. The first value handed out is 1, because incrementAndGet runs before the read.
   */
  private val audioActionSequence = AtomicInteger()

  private fun getNextAudioActionSequence(): Int {
    return audioActionSequence.incrementAndGet()
  }

  private val videoActionSequence = AtomicInteger()

  private fun getNextVideoActionSequence(): Int {
    return videoActionSequence.incrementAndGet()
  }

  /**
   * Holds the background server sync started by the last local mute. It is cancelled before a new
   * mute starts, cancelled by destroy, and joined by waitUntilAudioAndVideoSyncJobsFinished.
   */
  private var syncAudioMuteStateJob: Job? = null

  private var syncVideoMuteStateJob: Job? = null

  /**
   * Serializes the token fetch and the channel join, so overlapping joinRtcChannel calls run one
   * after another instead of interleaving.
   */
  private val joinRtcChannelMutex = Mutex()

  /**
   * Fired at most once per join: onJoinChannel calls it with 0 or the engine's code and then
   * clears it. destroy also clears it, so a join result that arrives late is delivered to no
   * callback.
   */
  internal var joinRtcChannelCallback: IntervalEventCallback<Unit>? = null

  /**
   * 0 means no error is recorded. The enable and disable helpers and updateAudioMediaPubState
   * overwrite it with the engine's return code, and getAndClearRtcError reads it into an event
   * step and resets it to 0.
   */
  internal var lastRtcErrorCode = 0

  internal fun getAndClearRtcError(): Int {
    val result = lastRtcErrorCode
    lastRtcErrorCode = 0
    return result
  }

  /**
   * Kept so that destroy can remove exactly this listener from the engine. It stays null when
   * isSupported fails, and destroy then removes nothing.
   */
  private var rtcCallback: NERtcCallbackEx? = null

  init {
    // When the join result lacks RTC credentials, the engine is never initialized and no listener
    // is attached. Role-based configuration is skipped too.
    if (!isSupported()) {
      RoomLog.e(TAG, "rtc is unsupported in current room")
    } else {
      setAlreadyInitRTC(true)
      val rtcOption =
        NERtcOption().apply {
          logDir = RoomLog.getNERtcRootPath(ContextRegistry.context)
          logLevel = RtcUtils.getLogLevel()
          serverAddresses = normalizeToServerAddresses(serverConfig)
        }
      val rtcCallback =
        object : NERtcCallbackWrapper() {
          // Engine errors only become a listener action. No member flag or channel state is
          // changed here.
          override fun onError(code: Int) {
            RoomLog.e(TAG, "onError: code=$code")
            roomListenerRegistry.notifyListeners(RtcChannelErrorAction(code))
          }

          override fun onJoinChannel(
            result: Int,
            channelId: Long,
            elapsed: Long,
            uid: Long
          ) {
            RoomLog.i(
              TAG,
              "onJoinChannel: result=$result, channelId=$channelId:$rtcCid, elapsed=$elapsed"
            )
            // The engine reports 0 for success. The client-side in-channel flag follows the
            // result, and the pending join callback receives 0 or the engine's own failure code.
            val success = result == 0
            roomData.localMember.isInRtcChannelOnClientSide = success
            joinRtcChannelCallback?.let {
              CallbackExt.onResult(it, if (success) 0 else result)
            }
            joinRtcChannelCallback = null
            if (success) {
              // Media publishing is turned off before capture starts, so the microphone runs after
              // a join without sending audio until a publish flag is set.
              if (options.enableMyAudioDeviceOnJoinRtc) {
                RoomLog.i(TAG, "enableMyAudioDeviceOnJoinRtc")
                rtcRepository.enableAudioMediaPub(false)
                enableLocalAudio()
              }
            }
          }

          override fun onReJoinChannel(result: Int, channelId: Long) {
            RoomLog.i(TAG, "onReJoinChannel: result=$result, channelId=$channelId")
            // A failed rejoin only clears the flag. The owner is told true only on success, and
            // the false signal comes from onConnectionStateChanged.
            roomData.localMember.isInRtcChannelOnClientSide = result == 0
            if (result == 0) {
              onRTCConnectStateChanged.invoke(true)
            }
          }

          override fun onLeaveChannel(result: Int) {
            RoomLog.i(TAG, "onLeaveChannel: result=$result")
            roomData.localMember.isInRtcChannelOnClientSide = false
          }

          override fun onDisconnect(reason: Int) {
            RoomLog.i(TAG, "onDisconnect: reason=$reason")
            // The flag is cleared before the owner hook runs, so the hook already sees the local
            // member as out of the channel.
            roomData.localMember.isInRtcChannelOnClientSide = false
            onRtcDisconnect.invoke(reason)
          }

          override fun onUserJoined(uid: Long, extraInfo: NERtcUserJoinExtraInfo?) {
            RoomLog.i(TAG, "onUserJoined: uid=$uid, info=$extraInfo")
            // A uid with no known member is parked in pendingJoinedRtcIds, so presence can be
            // applied once the member appears. onUserLeave removes it again.
            val member = roomData.rtcId2members[uid.toString()]
            if (member != null) {
              member.isInRtcChannelOnClientSide = true
            } else {
              roomData.pendingJoinedRtcIds += uid.toString()
            }
          }

          override fun onUserLeave(uid: Long, reason: Int, extraInfo: NERtcUserLeaveExtraInfo?) {
            RoomLog.i(TAG, "onUserLeave: uid=$uid, reason=$reason")
            val uidStr = uid.toString()
            // A leave clears the flag of a known member and also drops the uid from the pending
            // set, which covers users who left before their member record arrived.
            val member = roomData.rtcId2members[uidStr]
            member?.isInRtcChannelOnClientSide = false
            roomData.pendingJoinedRtcIds -= uidStr
          }

          override fun onAudioDeviceChanged(deviceType: Int) {
            // Engine device codes are mapped as shown: 0, 1 and 3 have their own devices, and
            // every other value, 2 included, falls to EARPIECE.
            val rtcDevice =
              when (deviceType) {
                0 -> NEAudioOutputDevice.SPEAKER_PHONE
                1 -> NEAudioOutputDevice.WIRED_HEADSET
                3 -> NEAudioOutputDevice.BLUETOOTH_HEADSET
                else -> NEAudioOutputDevice.EARPIECE
              }
            roomListenerRegistry.notifyListeners(RtcAudioOutputDeviceChangedAction(rtcDevice))
          }

          override fun onRemoteAudioVolumeIndication(
            speakers: Array<out NERtcAudioVolumeInfo>?,
            totalVolume: Int
          ) {
            // A null array sends no notification. Speakers whose uid matches no member are
            // dropped, so the listener can get a list shorter than the engine's, or an empty one.
            if (speakers != null) {
              val volumes =
                speakers
                  .map { speaker ->
                    val member = roomData.rtcId2members[speaker.uid.toString()]
                    member?.let { NEMemberVolumeInfo(it.uuid, speaker.volume) }
                  }
                  .mapNotNull { it }
              roomListenerRegistry.notifyListeners(RtcRemoteAudioVolumeIndicationAction(volumes, totalVolume))
            }
          }

          override fun onLocalAudioVolumeIndication(volume: Int, vad: Boolean) {
            roomListenerRegistry.notifyListeners(RtcLocalAudioVolumeIndicationAction(volume, vad))
          }

          override fun onAudioMixingStateChanged(reason: Int) {
            RoomLog.i(TAG, "onAudioMixingStateChanged: reason=$reason")
            roomListenerRegistry.notifyListeners(RtcAudioMixingStateChangedAction(reason))
          }

          override fun onAudioEffectFinished(effectId: Int) {
            RoomLog.i(TAG, "onAudioEffectFinished: effectId=$effectId")
            roomListenerRegistry.notifyListeners(RtcAudioEffectFinishedAction(effectId))
          }

          override fun onAudioEffectTimestampUpdate(effectId: Long, timestampMs: Long) {
            roomListenerRegistry.notifyListeners(RtcAudioEffectTimestampUpdateAction(effectId, timestampMs))
          }

          override fun onConnectionStateChanged(state: Int, reason: Int) {
            // Only state 4 is passed on, as false. Every other state change is ignored, and the
            // true signal comes from onReJoinChannel.
            if (state == 4) {
              onRTCConnectStateChanged.invoke(false)
            }
          }

          override fun onRecvSEIMsg(userId: Long, message: String?) {
            // A null SEI message is dropped. Otherwise the controller itself goes with the
            // sender's RTC uid, so listeners know which controller got it.
            if (message != null) {
              roomListenerRegistry.notifyListeners(RtcRecvSeiMsgAction(this@RtcControllerImpl, userId, message))
            }
          }

          override fun onVirtualBackgroundSourceEnabled(success: Boolean, reasonCode: Int) {
            roomListenerRegistry.notifyListeners(RtcVirtualBackgroundSourceEnabledAction(success, reasonCode))
          }
        }
      this.rtcCallback = rtcCallback
      rtcRepository.apply {
        // rtcKey!! cannot throw here, because isSupported already required a non-empty key. The
        // listener is attached after initialize, and the role-based configuration runs last, on
        // the initialized engine.
        initialize(ContextRegistry.context, roomUuid, rtcKey!!, rtcOption)
        addListener(rtcCallback)
      }
      initLocalRtcConfigByMyRole()
    }
  }

  /**
   * Applies the local member's role to the engine. Each audio, video and channel-profile block
   * runs only when its params are present, and the client role is set only when rtcRole is
   * non-null. onMemberRoleChanged calls this again, so new role params take effect without
   * rejoining.
   */
  private fun initLocalRtcConfigByMyRole() {
    val member = roomData.localMember
    val role = member.role
    role.params?.let { params ->
      params.audio?.let {
        RoomLog.i(TAG, "use audio params: $it")
        rtcRepository.setLocalAudioProfile(
          RtcUtils.getRtcAudioProfile(it.profile),
          RtcUtils.getRtcAudioScenario(it.scenario)
        )
      }
      params.video?.let {
        RoomLog.i(TAG, "use video params: $it")
        val videoConfig = NERtcVideoConfig()
        // Negative sizes are clamped to 0: a width of -1 becomes 0, and 640 stays 640.
        videoConfig.width = max(it.width, 0)
        videoConfig.height = max(it.height, 0)
        videoConfig.frameRate = RtcUtils.getRtcVideoFrameRate(it.fps)
        rtcRepository.setLocalVideoConfig(videoConfig)
      }
      params.channelProfile?.let {
        RoomLog.i(TAG, "use channel profile: $it")
        rtcRepository.setChannelProfile(RtcUtils.getRtcChannelProfile(it))
      }
    }
    if (role.rtcRole != null) {
      rtcRepository.setClientRole(RtcUtils.getRtcRole(role.rtcRole))
    }
  }

  /**
   * Reads the client-side flag set by the engine's join, rejoin, leave and disconnect callbacks.
   * The server-side state is not consulted.
   */
  private fun checkInRtcChannelOrThrow() {
    if (!myself.isInRtcChannelOnClientSide) {
      throw IllegalStateException("Not in rtc channel")
    }
  }

  override fun isSupported(): Boolean {
    return !rtcCid.isNullOrEmpty() && !rtcUid.isNullOrEmpty() && !rtcKey.isNullOrEmpty()
  }

  override fun setAudioProfile(profile: Int, scenario: Int): Int {
    return handleResult(rtcRepository.setLocalAudioProfile(profile, scenario))
  }

  override fun adjustRecordingSignalVolume(volume: Int): Int {
    return handleResult(rtcRepository.adjustRecordingSignalVolume(volume))
  }

  override fun adjustPlaybackSignalVolume(volume: Int): Int {
    RoomLog.i(TAG, "adjustPlaybackSignalVolume: volume=$volume")
    return handleResult(rtcRepository.adjustPlaybackSignalVolume(volume))
  }

  internal fun adjustLoopBackRecordingSignalVolume(volume: Int): Int {
    RoomLog.i(TAG, "adjustLoopBackRecordingSignalVolume: volume=$volume")
    return handleResult(rtcRepository.adjustLoopBackRecordingSignalVolume(volume))
  }

  /**
   * Resolves the uuid through uid2members to the member's rtcUid, parsed as a Long. An unknown
   * uuid or a non-numeric rtcUid returns -1 without an engine call. Every per-user method below
   * follows the same pattern.
   */
  override fun adjustUserPlaybackSignalVolume(userUuid: String, volume: Int): Int {
    RoomLog.i(TAG, "adjustUserPlaybackSignalVolume,uid:$userUuid")
    val member = roomData.uid2members[userUuid]
    val uid = member?.rtcUid?.toLongOrNull()
    if (uid != null) {
      return handleResult(rtcRepository.adjustUserPlaybackSignalVolume(uid, volume))
    } else {
      return -1
    }
  }

  override fun disableLocalSubStreamAudio(): Int {
    return handleResult(rtcRepository.enableLocalSubStreamAudio(false))
  }

  override fun disableEarBack(): Int {
    return handleResult(rtcRepository.enableEarBack(false, 0))
  }

  override fun enableLocalSubStreamAudio(): Int {
    return handleResult(rtcRepository.enableLocalSubStreamAudio(true))
  }

  override fun enableAudioVolumeIndication(
    enable: Boolean,
    interval: Int
  ): Int {
    return enableAudioVolumeIndication(enable, interval, false)
  }

  override fun enableAudioVolumeIndication(
    enable: Boolean,
    interval: Int,
    enableVad: Boolean
  ): Int {
    return handleResult(rtcRepository.enableAudioVolumeIndication(enable, interval, enableVad))
  }

  override fun enableEarBack(volume: Int): Int {
    return handleResult(rtcRepository.enableEarBack(true, volume))
  }

  override fun enableEncryption(
    gmEncryptKey: String,
    encryptionMode: NEEncryptionMode
  ): Int {
    return handleResult(rtcRepository.enableEncryption(gmEncryptKey, encryptionMode))
  }

  override fun isSpeakerphoneOn(): Boolean {
    // When unsupported, this returns false without touching the engine.
    return isSupported() && rtcRepository.isSpeakerphoneOn()
  }

  override fun disableEncryption(): Int {
    return handleResult(rtcRepository.disableEncryption())
  }

  override fun enableAudioAINS(enable: Boolean): Int {
    RoomLog.i(TAG, "enableAudioAINS: $enable")
    // The engine's own return value is discarded here. A supported room always reports 0 and an
    // unsupported one reports -1.
    return if (isSupported()) {
      rtcRepository.enableAudioAINS(enable)
      0
    } else {
      -1
    }
  }

  override fun enableLoopbackRecording(
    enable: Boolean,
    screenShareResultData: Intent?,
    mediaProjectionCallback: MediaProjection.Callback?
  ): Int {
    // Loopback needs local capture. enableLocalAudio does nothing if capture is already on, and if
    // it fails, audioEnabled stays false and the method returns -1 before the engine's loopback
    // call.
    if (enable) {
      // 开启声卡采集
      enableLocalAudio()
      if (!audioEnabled) {
        RoomLog.i(TAG, "enable local audio failed for loopback recording")
        return -1
      }
    }
    val ret =
      handleResult(
        rtcRepository.enableLoopbackRecording(
          enable,
          screenShareResultData,
          mediaProjectionCallback
        )
      )
    RoomLog.i(TAG, "enableLoopbackRecording: enable=$enable, result=$ret")
    // Only a successful engine call changes the audio-share publish flag. Disabling loopback
    // therefore stops audio publishing only if the microphone flag is also false.
    if (ret == 0) {
      // 同步音频设置流程
      enableAudioPubForAudioShare = enable
    }
    return ret
  }

  override fun enableMediaPub(mediaType: Int, enable: Boolean): Int {
    RoomLog.i(TAG, "enableMediaPub: $mediaType $enable")
    return handleResult(rtcRepository.enableMediaPub(mediaType, enable))
  }

  override fun getNtpTimeOffset(): Long {
    return rtcRepository.getNtpTimeOffset()
  }

  override fun getParameter(
    parameterKey: String,
    extraInfo: String
  ): String {
    return rtcRepository.getParameter(parameterKey, extraInfo)
  }

  override fun getScreenSharingUserUuid(): String? {
    // The controller lives inside a room context. A context that is missing or of another
    // implementation type yields null.
    val roomContext =
      NERoomKit.instance.getService(NERoomService::class.java).getRoomContext(roomUuid)
    return if (roomContext is RoomContextImpl) {
      roomContext.getScreenSharingUserUuid()
    } else {
      null
    }
  }

  /**
   * The audio stream is removed on the server and no local engine call is made. The block's
   * NEResult, logged in short form, is the outcome handed to launch(callback). muteMemberVideo
   * below does the same for video.
   */
  override fun muteMemberAudio(userUuid: String, callback: NECallback<Unit>?) {
    RoomLog.i(TAG, "muteMemberAudio: user=$userUuid")
    launch(callback) {
      val result = retrofitRoomService.deleteMemberStream(roomUuid, userUuid, "audio")
      RoomLog.i(TAG, "muteMemberAudio: user=$userUuid, result=${result.toShortString()}")
      result
    }
  }

  override fun muteMemberVideo(userUuid: String, callback: NECallback<Unit>?) {
    RoomLog.i(TAG, "muteMemberVideo: user=$userUuid")
    launch(callback) {
      val result = retrofitRoomService.deleteMemberStream(roomUuid, userUuid, "video")
      RoomLog.i(TAG, "muteMemberVideo: user=$userUuid, result=${result.toShortString()}")
      result
    }
  }

  override fun muteMyAudio(callback: NECallback<Unit>?) {
    // Muting without a flag keeps media publishing off. unmuteMyAudio without a flag, by contrast,
    // turns it on.
    muteMyAudioInner(false, callback)
  }

  override fun muteMyAudio(enableMediaPub: Boolean, callback: NECallback<Unit>?) {
    muteMyAudioInner(enableMediaPub, callback)
  }

  private fun muteMyAudioInner(enableMediaPub: Boolean, callback: NECallback<Unit>?) {
    RoomLog.i(TAG, "muteMyAudio: enableMediaPub=$enableMediaPub")
    launch {
      // When the client is not in the channel, the callback gets -1 and nothing changes, neither
      // locally nor on the server.
      if (!myself.isInRtcChannelOnClientSide) {
        callback?.let { CallbackExt.onResult(it, -1, "Not in rtc channel") }
        return@launch
      }
      // The local flag is set before any engine or server step, so it already reads muted while
      // the server sync is still running.
      roomData.localMember.isAudioOn = false
      val event = newMuteAVEvent("audio", true)
      // 启动rtc静音，保证rtc快速响应
      event.beginStep("rtc_mute")
      // Capture stays on. Only the microphone publish flag changes, and through its delegate that
      // recomputes publishing and stores the engine code that the next line reads into the event.
      enableAudioPubForMicrophone = enableMediaPub
      event.setResult(getAndClearRtcError())
      // 后台同步用户流
      cancelSyncAudioMuteStateJob()
      val sequence = getNextAudioActionSequence()
      syncAudioMuteStateJob = launchSyncMuteStateJob("audio", event) {
        MuteMyAudioRequest(this@RtcControllerImpl, sequence).run()
      }
      // The callback is posted without waiting for the server sync job. The job's outcome is
      // handled inside SyncMuteStateJob.
      post { MuteAudioResultNotifier(callback).run() }
    }
  }

  /**
   * The two publish reasons are kept apart so that loopback sharing and the microphone cannot turn
   * each other's audio off. A write to either delegate logs the change and recomputes the combined
   * publish state.
   */
  private var enableAudioPubForMicrophone: Boolean by
    ObservableState(false) { oldValue, newValue ->
      RoomLog.i(TAG, "enable audio pub for microphone: $oldValue -> $newValue")
      updateAudioMediaPubState()
    }

  private var enableAudioPubForAudioShare: Boolean by
    ObservableState(false) { oldValue, newValue ->
      RoomLog.i(TAG, "enable audio pub for audio share: $oldValue -> $newValue")
      updateAudioMediaPubState()
    }

  private fun updateAudioMediaPubState() {
    // Publishing is on if either reason wants it. With the microphone false and audio share true,
    // enable is true, and it goes false only when both are false.
    val enable = enableAudioPubForMicrophone || enableAudioPubForAudioShare
    RoomLog.i(TAG, "updateAudioMediaPubState: $enable")
    lastRtcErrorCode = rtcRepository.enableAudioMediaPub(enable)
  }

  /**
   * A permission check applies only when the stream lists at least one role. A null list or an
   * empty one means no restriction. Audio is read without a null check on the stream, while video
   * and subVideo are optional.
   */
  private fun needCheckVideoPermission(streams: PermissionStreams): Boolean =
    streams.video?.roles?.isEmpty() == false

  private fun needCheckSubVideoPermission(streams: PermissionStreams): Boolean =
    streams.subVideo?.roles?.isEmpty() == false

  private fun needCheckAudioPermission(streams: PermissionStreams): Boolean =
    streams.audio.roles?.isEmpty() == false

  /**
   * Only the local member is handled, and only when RTC is supported. For each restricted stream
   * the new role lacks, any active audio, video or screen share is stopped. The role's engine
   * config is reapplied last.
   */
  fun onMemberRoleChanged(member: NERoomMember) {
    if (member.uuid == roomData.localMember.uuid && isSupported()) {
      val role = member.role.name
      RoomLog.i(TAG, "handleStreamsPermission roleName:$role")
      val permissions = templateResult.permissions
      val streams = permissions.member.streams
      if (needCheckAudioPermission(streams) && !streams.hasAudioPermission(role)) {
        if (member.isAudioOn) {
          muteMyAudio { code, message, _ ->
            RoomLog.i(TAG, "handleStreamsPermission muteMyAudio code:$code,message:$message")
          }
        }
      }
      if (needCheckVideoPermission(streams) && !streams.hasVideoPermission(role)) {
        if (member.isVideoOn) {
          muteMyVideo { code, message, _ ->
            RoomLog.i(TAG, "handleStreamsPermission muteMyVideo code:$code,message:$message")
          }
        }
      }
      if (needCheckSubVideoPermission(streams) && !streams.hasSubVideoPermission(role)) {
        if (member.isSharingScreen) {
          stopScreenShare { code, message, _ ->
            RoomLog.i(TAG, "handleStreamsPermission stopScreenShare code:$code,message:$message")
          }
        }
      }
      // This runs whether or not any stream was stopped, so a change of role always reapplies the
      // new role's profile and client role.
      initLocalRtcConfigByMyRole()
    }
  }

  private fun PermissionStreams.hasVideoPermission(roleName: String) =
    video?.roles?.hasPermissionRole(roleName) == true

  private fun PermissionStreams.hasSubVideoPermission(roleName: String) =
    subVideo?.roles?.hasPermissionRole(roleName) == true

  private fun PermissionStreams.hasAudioPermission(roleName: String) =
    audio.roles.hasPermissionRole(roleName)

  /**
   * A role passes if it appears as is or with a ".self" suffix. The role "host" passes
   * ["host.self"] and ["host"] but not ["hostess"], and a null or empty list never passes.
   */
  private fun List<String>?.hasPermissionRole(roleName: String): Boolean =
    !isNullOrEmpty() && any { it == roleName || it == "$roleName.self" }

  /**
   * Same flow as the local audio mute, except that capture is disabled outright instead of
   * toggling a publish flag. No microphone or share flag is involved.
   */
  override fun muteMyVideo(callback: NECallback<Unit>?) {
    RoomLog.i(TAG, "muteMyVideo")
    launch {
      if (!myself.isInRtcChannelOnClientSide) {
        callback?.let { CallbackExt.onResult(it, -1, "Not in rtc channel") }
        return@launch
      }
      roomData.localMember.isVideoOn = false
      val event = newMuteAVEvent("video", true)
      // 启动rtc静音，保证rtc快速响应
      event.beginStep("rtc_mute")
      disableLocalVideo()
      event.setResult(getAndClearRtcError())
      // 后台同步用户流
      cancelSyncVideoMuteStateJob()
      val sequence = getNextVideoActionSequence()
      syncVideoMuteStateJob = launchSyncMuteStateJob("video", event) {
        MuteMyVideoRequest(this@RtcControllerImpl, sequence).run()
      }
      post { MuteVideoResultNotifier(callback).run() }
    }
  }

  /**
   * Capture is only ever turned on here, never off. The microphone publish flag then follows the
   * local member's audio state, so an unmuted member publishes and a muted one keeps capture but
   * stops publishing.
   */
  internal fun syncLocalAudioMuteState() {
    RoomLog.i(TAG, "syncLocalAudioMuteState")
    val isAudioOn = roomData.localMember.isAudioOn
    if (isAudioOn) {
      enableLocalAudio()
    }
    enableAudioPubForMicrophone = isAudioOn
  }

  /**
   * Unlike audio, video capture is driven both ways by the local member's state.
   */
  internal fun syncLocalVideoMuteState() {
    RoomLog.i(TAG, "syncLocalVideoMuteState")
    val isVideoOn = roomData.localMember.isVideoOn
    if (isVideoOn) {
      enableLocalVideo()
    } else {
      disableLocalVideo()
    }
  }

  /**
   * Screen capture can only be stopped here. A member marked as sharing is left as it is, since
   * starting a share needs the projection data.
   */
  internal fun syncLocalScreenShareState() {
    val isSharingScreen = roomData.localMember.isSharingScreen
    if (!isSharingScreen) {
      rtcRepository.stopScreenCapture()
    }
  }

  /**
   * The server_mute step begins before the coroutine is launched, so the step's timing includes
   * any wait before block starts. SyncMuteStateJob retries block and reports the event; a failure
   * or its timeout calls onSyncStateError.
   */
  private fun launchSyncMuteStateJob(
    type: String,
    event: IntervalEvent,
    block: suspend CoroutineScope.() -> NEResult<Unit>
  ): Job {
    event.beginStep("server_mute")
    return launch { SyncMuteStateJob(type, this@RtcControllerImpl, block, event).run() }
  }

  /**
   * Setting the field to null after cancel lets waitUntilAudioAndVideoSyncJobsFinished skip a job
   * that is already cancelled.
   */
  internal fun cancelSyncAudioMuteStateJob() {
    syncAudioMuteStateJob?.cancel()
    syncAudioMuteStateJob = null
  }

  internal fun cancelSyncVideoMuteStateJob() {
    syncVideoMuteStateJob?.cancel()
    syncVideoMuteStateJob = null
  }

  /**
   * Does nothing when capture is already on, so lastRtcErrorCode keeps its earlier value in that
   * case. Callers such as enableLoopbackRecording check audioEnabled afterwards to learn whether
   * capture actually started.
   */
  internal fun enableLocalAudio() {
    if (!audioEnabled) {
      val ret = rtcRepository.enableLocalAudio(true)
      RoomLog.i(TAG, "enableLocalAudio: result=$ret")
      // 只有enableLocalAudio成功才视为audioEnabled
      audioEnabled = ret == 0
      lastRtcErrorCode = ret
    }
  }

  /**
   * The flag is cleared first, whatever the engine returns. Each call reaches the engine, and the
   * result is kept for the next event step.
   */
  internal fun disableLocalAudio() {
    audioEnabled = false
    lastRtcErrorCode = rtcRepository.enableLocalAudio(false)
  }

  internal fun enableLocalVideo() {
    if (!videoEnabled) {
      val ret = rtcRepository.enableLocalVideo(true)
      RoomLog.i(TAG, "enableLocalVideo: result=$ret")
      // 只有enableLocalVideo成功才视为videoEnabled
      videoEnabled = ret == 0
      lastRtcErrorCode = ret
    }
  }

  internal fun disableLocalVideo() {
    videoEnabled = false
    lastRtcErrorCode = rtcRepository.enableLocalVideo(false)
  }

  override fun pauseAudioMixing(): Int {
    return handleResult(rtcRepository.pauseAudioMixing())
  }

  override fun pauseEffect(effectId: Int): Int {
    return handleResult(rtcRepository.pauseEffect(effectId))
  }

  override fun pauseLocalAudioRecording(): Int {
    RoomLog.i(TAG, "pauseLocalAudioRecording")
    // Mutes the outgoing stream through muteLocalAudioStream. Capture and audioEnabled are left
    // untouched, and resumeLocalAudioRecording undoes it. The video pair works the same way.
    return handleResult(rtcRepository.muteLocalAudioStream(true))
  }

  override fun pauseLocalVideoCapture(): Int {
    RoomLog.i(TAG, "pauseLocalVideoCapture")
    return handleResult(rtcRepository.muteLocalVideoStream(true))
  }

  override fun playEffect(
    effectId: Int,
    option: NERoomCreateAudioEffectOption
  ): Int {
    return handleResult(
      rtcRepository.playEffect(
        effectId,
        NERtcCreateAudioEffectOption().apply {
          path = option.path
          loopCount = option.loopCount
          sendEnabled = option.sendEnabled
          sendVolume = option.sendVolume
          playbackEnabled = option.playbackEnabled
          playbackVolume = option.playbackVolume
          startTimestamp = option.startTimestamp
          progressInterval = option.progressInterval
          // Only the Sub type maps to the engine's sub stream. Every other value, Main included,
          // is sent as the main stream. startAudioMixing maps the same way.
          sendWithAudioType =
            if (option.sendWithAudioType == NERoomRtcAudioStreamType.NERtcAudioStreamTypeSub) {
              NERtcAudioStreamType.kNERtcAudioStreamTypeSub
            } else {
              NERtcAudioStreamType.kNERtcAudioStreamTypeMain
            }
        }
      )
    )
  }

  override fun pushExternalVideoFrame(frame: NERoomVideoFrame): Int {
    // The engine's boolean is mapped to 0 for true and -1 for false.
    return if (rtcRepository.pushExternalVideoFrame(frame)) {
      0
    } else {
      -1
    }
  }

  override fun resumeAudioMixing(): Int {
    return handleResult(rtcRepository.resumeAudioMixing())
  }

  override fun resumeEffect(effectId: Int): Int {
    return handleResult(rtcRepository.resumeEffect(effectId))
  }

  override fun resumeLocalAudioRecording(): Int {
    RoomLog.i(TAG, "resumeLocalAudioRecording")
    return handleResult(rtcRepository.muteLocalAudioStream(false))
  }

  override fun resumeLocalVideoCapture(): Int {
    RoomLog.i(TAG, "resumeLocalVideoCapture")
    return handleResult(rtcRepository.muteLocalVideoStream(false))
  }

  override fun sendSEIMsg(seiMsg: String) {
    rtcRepository.sendSEIMsg(seiMsg)
  }

  override fun setAudioFrameObserver(audioFrameObserver: NERoomRtcAudioFrameObserver?): Int {
    return handleResult(
      rtcRepository.setAudioFrameObserver(
        if (audioFrameObserver != null) {
          RtcAudioFrameObserverAdapter(audioFrameObserver, roomData)
        } else {
          null
        }
      )
    )
  }

  override fun setAudioMixingPitch(pitch: Int): Int {
    return handleResult(rtcRepository.setAudioMixingPitch(pitch))
  }

  override fun setAudioMixingPlaybackVolume(volume: Int): Int {
    return handleResult(rtcRepository.setAudioMixingPlaybackVolume(volume))
  }

  override fun setAudioMixingSendVolume(volume: Int): Int {
    return handleResult(rtcRepository.setAudioMixingSendVolume(volume))
  }

  override fun setAudioSubscribeOnlyBy(uidList: List<String>) {
    // Uuids with no member or without a numeric rtcUid are dropped. For example, three uuids of
    // which one is unknown give an array of two uids, and an empty input gives an empty array.
    val uids =
      uidList
        .map {
          val member = roomData.uid2members[it]
          return@map member?.rtcUid.toLongOrNull()
        }
        .mapNotNull { it }
    rtcRepository.setAudioSubscribeOnlyBy(uids.toLongArray())
  }

  override fun setChannelProfile(channelProfile: Int): Int {
    return handleResult(rtcRepository.setChannelProfile(channelProfile))
  }

  override fun setClientRole(clientRole: Int): Int {
    RoomLog.i(TAG, "setClientRole: role=$clientRole")
    return handleResult(rtcRepository.setClientRole(clientRole))
  }

  override fun setEffectPitch(effectId: Int, pitch: Int): Int {
    return handleResult(rtcRepository.setEffectPitch(effectId, pitch))
  }

  override fun getEffectCurrentPositionWithId(effectId: Int): Long {
    return rtcRepository.getEffectCurrentPositionWithId(effectId)
  }

  override fun getAudioMixingCurrentPosition(): Long {
    return rtcRepository.getAudioMixingCurrentPosition()
  }

  override fun getEffectDurationWithId(effectId: Int): Long {
    return rtcRepository.getEffectDurationWithId(effectId)
  }

  override fun getEffectPitch(effectId: Int): Int {
    return rtcRepository.getEffectPitch(effectId)
  }

  override fun setEffectPlaybackVolume(effectId: Int, volume: Int): Int {
    return handleResult(rtcRepository.setEffectPlaybackVolume(effectId, volume))
  }

  override fun getAudioMixingPitch(): Int {
    return rtcRepository.getAudioMixingPitch()
  }

  override fun getEffectPlaybackVolume(effectId: Int): Int {
    return rtcRepository.getEffectPlaybackVolume(effectId)
  }

  override fun setEffectPosition(effectId: Int, position: Long): Int {
    return handleResult(rtcRepository.setEffectPosition(effectId, position))
  }

  override fun getEffectSendVolume(effectId: Int): Int {
    return rtcRepository.getEffectSendVolume(effectId)
  }

  override fun setEffectPositionWithId(effectId: Int, position: Long): Int {
    return handleResult(rtcRepository.setEffectPositionWithId(effectId, position))
  }

  override fun setEffectSendVolume(effectId: Int, volume: Int): Int {
    return handleResult(rtcRepository.setEffectSendVolume(effectId, volume))
  }

  override fun setExternalVideoSource(enable: Boolean): Int {
    RoomLog.i(TAG, "setExternalVideoSource")
    return handleResult(rtcRepository.setExternalVideoSource(enable))
  }

  override fun setLocalVoiceEqualization(bandFrequency: Int, bandGain: Int): Int {
    return handleResult(rtcRepository.setLocalVoiceEqualization(bandFrequency, bandGain))
  }

  override fun setLocalVoicePitch(pitch: Double): Int {
    return handleResult(rtcRepository.setLocalVoicePitch(pitch))
  }

  override fun setLocalVoiceReverbParam(param: NERoomReverbParam): Int {
    return handleResult(
      rtcRepository.setLocalVoiceReverbParam(
        NERtcReverbParam().apply {
          wetGain = param.wetGain
          dryGain = param.dryGain
          damping = param.damping
          decayTime = param.decayTime
          preDelay = param.preDelay
          roomSize = param.roomSize
        }
      )
    )
  }

  override fun setMixedAudioFrameParameters(format: NERoomRtcAudioFrameRequestFormat): Int {
    return handleResult(
      rtcRepository.setMixedAudioFrameParameters(
        NERtcAudioFrameRequestFormat().apply {
          channels = format.channels
          sampleRate = format.sampleRate
          opMode = format.opMode
        }
      )
    )
  }

  override fun setParameters(parameter: String, value: Any) {
    rtcRepository.setParameters(parameter, value)
  }

  override fun setRecordDeviceMute(mute: Boolean): Int {
    return handleResult(rtcRepository.setRecordDeviceMute(mute))
  }

  override fun setRecordingAudioFrameParameters(format: NERoomRtcAudioFrameRequestFormat): Int {
    return handleResult(
      rtcRepository.setRecordingAudioFrameParameters(
        NERtcAudioFrameRequestFormat().apply {
          channels = format.channels
          sampleRate = format.sampleRate
          opMode = format.opMode
        }
      )
    )
  }

  override fun setSpeakerphoneOn(spk: Boolean): Int {
    return handleResult(rtcRepository.setSpeakerphoneOn(spk))
  }

  override fun setStreamAlignmentProperty(baseline: Boolean) {
    rtcRepository.setStreamAlignmentProperty(baseline)
  }

  override fun setupLocalVideoRender(videoRender: IVideoRender?): Int {
    RoomLog.i(TAG, "setupLocalVideoRender: videoRender=$videoRender")
    return handleResult(rtcRepository.setupLocalVideoCanvas(videoRender))
  }

  override fun setupRemoteVideoCanvas(canvas: NERoomVideoView?, userUuid: String): Int {
    RoomLog.i(TAG, "setupRemoteVideoCanvas，userUuid:$userUuid")
    val member = roomData.uid2members[userUuid]
    val uid = member?.rtcUid?.toLongOrNull()
    if (uid != null) {
      // A null canvas passes a null view to the engine, which clears that user's remote video
      // view.
      return handleResult(
        rtcRepository.setupRemoteVideoCanvas(canvas?.rtcVideoView, uid)
      )
    } else {
      return -1
    }
  }

  override fun setupRemoteVideoRender(videoRender: IVideoRender?, userUuid: String): Int {
    RoomLog.i(TAG, "setupRemoteVideoRender: videoRender=$videoRender, userUuid=$userUuid")
    val member = roomData.uid2members[userUuid]
    val uid = member?.rtcUid?.toLongOrNull()
    if (uid != null) {
      return handleResult(rtcRepository.setupRemoteVideoCanvas(videoRender, uid))
    } else {
      return -1
    }
  }

  override fun setupRemoteVideoSubStreamCanvas(canvas: NERoomVideoView?, userUuid: String): Int {
    RoomLog.i(TAG, "setupRemoteSubStreamVideoCanvas,uid:$userUuid")
    val member = roomData.uid2members[userUuid]
    val uid = member?.rtcUid?.toLongOrNull()
    if (uid != null) {
      return handleResult(rtcRepository.setupRemoteSubStreamVideoCanvas(canvas?.rtcVideoView, uid))
    } else {
      return -1
    }
  }

  override fun setupRemoteVideoSubStreamRender(
    videoRender: IVideoRender?,
    userUuid: String
  ): Int {
    RoomLog.i(
      TAG,
      "setupRemoteSubStreamVideoRender: videoRender=$videoRender, userUuid=$userUuid"
    )
    val member = roomData.uid2members[userUuid]
    val uid = member?.rtcUid?.toLongOrNull()
    if (uid != null) {
      return handleResult(rtcRepository.setupRemoteSubStreamVideoCanvas(videoRender, uid))
    } else {
      return -1
    }
  }

  override fun startAudioDump(type: NEAudioDumpType): Int {
    return handleResult(
      rtcRepository.startAudioDump(
        when (type) {
          NEAudioDumpType.PCM -> 0
          NEAudioDumpType.ALL -> 1
          NEAudioDumpType.WAV -> 2
        }
      )
    )
  }

  override fun startAudioMixing(option: NERoomCreateAudioMixingOption): Int {
    return handleResult(
      rtcRepository.startAudioMixing(
        NERtcCreateAudioMixingOption().apply {
          path = option.path
          loopCount = option.loopCount
          sendEnabled = option.sendEnabled
          sendVolume = option.sendVolume
          playbackEnabled = option.playbackEnabled
          playbackVolume = option.playbackVolume
          startTimeStamp = option.startTimeStamp
          sendWithAudioType =
            if (option.sendWithAudioType == NERoomRtcAudioStreamType.NERtcAudioStreamTypeSub) {
              NERtcAudioStreamType.kNERtcAudioStreamTypeSub
            } else {
              NERtcAudioStreamType.kNERtcAudioStreamTypeMain
            }
        }
      )
    )
  }

  override fun stopAllEffects(): Int {
    return handleResult(rtcRepository.stopAllEffects())
  }

  override fun stopAudioDump(): Int {
    return handleResult(rtcRepository.stopAudioDump())
  }

  override fun stopAudioMixing(): Int {
    return handleResult(rtcRepository.stopAudioMixing())
  }

  override fun stopEffect(effectId: Int): Int {
    return handleResult(rtcRepository.stopEffect(effectId))
  }

  /**
   * Subscribe and unsubscribe share one engine method each, with true here and false in the
   * matching unsubscribe method.
   */
  override fun subscribeRemoteAudioStream(userUuid: String): Int {
    RoomLog.i(TAG, "subscribeRemoteAudioStream: userUuid=$userUuid")
    val member = roomData.uid2members[userUuid]
    val uid = member?.rtcUid?.toLongOrNull()
    if (uid != null) {
      return handleResult(
        rtcRepository.subscribeRemoteAudioStream(
          uid,
          true
        )
      )
    } else {
      return -1
    }
  }

  override fun subscribeRemoteAudioSubStream(userUuid: String): Int {
    RoomLog.i(TAG, "subscribeRemoteAudioSubStream: userUuid=$userUuid")
    val member = roomData.uid2members[userUuid]
    val uid = member?.rtcUid?.toLongOrNull()
    if (uid != null) {
      return handleResult(
        rtcRepository.subscribeRemoteAudioSubStream(
          uid,
          true
        )
      )
    } else {
      return -1
    }
  }

  override fun subscribeRemoteVideoStream(
    userUuid: String,
    streamType: NEVideoStreamType
  ): Int {
    RoomLog.i(TAG, "subscribeRemoteVideoStream: userUuid=$userUuid, streamType=$streamType")
    val member = roomData.uid2members[userUuid]
    val uid = member?.rtcUid?.toLongOrNull()
    if (uid != null) {
      return handleResult(rtcRepository.subscribeRemoteVideoStream(uid, streamType, true))
    } else {
      return -1
    }
  }

  override fun subscribeRemoteVideoSubStream(userUuid: String): Int {
    RoomLog.i(TAG, "subscribeRemoteSubStreamVideo: userUuid=$userUuid")
    val member = roomData.uid2members[userUuid]
    val uid = member?.rtcUid?.toLongOrNull()
    if (uid != null) {
      return handleResult(rtcRepository.subscribeRemoteSubStreamVideo(uid, true))
    } else {
      return -1
    }
  }

  override fun unmuteMemberAudio(userUuid: String, callback: NECallback<Unit>?) {
    RoomLog.i(TAG, "unmuteMemberAudio: user=$userUuid")
    // Asks the server to restore the member's audio stream with value 1 and makes no local engine
    // call. The server result is what the callback gets.
    launch(callback) {
      val result =
        retrofitRoomService.updateMemberStream(
          roomUuid,
          userUuid,
          "audio",
          mapOf("value" to 1)
        )
      RoomLog.i(TAG, "unmuteMemberAudio: user=$userUuid, result=${result.toShortString()}")
      result
    }
  }

  override fun unmuteMemberVideo(userUuid: String, callback: NECallback<Unit>?) {
    RoomLog.i(TAG, "unmuteMemberVideo: user=$userUuid")
    launch(callback) {
      val result =
        retrofitRoomService.updateMemberStream(
          roomUuid,
          userUuid,
          "video",
          mapOf("value" to 1)
        )
      RoomLog.i(TAG, "unmuteMemberVideo: user=$userUuid, result=${result.toShortString()}")
      result
    }
  }

  override fun unmuteMyAudio(callback: NECallback<Unit>?) {
    // The plain unmute publishes audio by default, unlike the plain mute, which keeps publishing
    // off.
    unmuteMyAudioInner(true, callback)
  }

  override fun unmuteMyAudio(enableMediaPub: Boolean, callback: NECallback<Unit>?) {
    unmuteMyAudioInner(enableMediaPub, callback)
  }

  /**
   * The reverse order of muting: the server must accept the unmute, tagged with the next sequence
   * number, before the local flag, capture and publishing change. A server failure leaves the
   * local state muted. The event is reported in both cases.
   */
  private fun unmuteMyAudioInner(enableMediaPub: Boolean, callback: NECallback<Unit>?) {
    RoomLog.i(TAG, "unmuteMyAudio: enableMediaPub=$enableMediaPub")
    launch(callback) {
      // This throws inside the launched block instead of answering the callback directly, as the
      // mute paths do.
      checkInRtcChannelOrThrow()
      val event = newMuteAVEvent("audio", false)
      // 向服务器发送请求同步流
      event.beginStep("server_mute")
      val sequence = getNextAudioActionSequence()
      val ret =
        retrofitRoomService.updateMemberStream(
          roomUuid,
          userUuid,
          "audio",
          mapOf("value" to 1),
          sequence
        )
      event.setResult(ret)
      RoomLog.i(TAG, "unmuteMyAudio: ${ret.toShortString()}")
      // The success handler runs only for a successful result. The event is reported after it, so
      // the rtc_mute step is included when it ran.
      ret.onSuccess { unmuteMyAudioSuccess(event, enableMediaPub) }
        .also { RoomReporter.reportEvent(event) }
    }
  }

  override fun unmuteMyVideo(callback: NECallback<Unit>?) {
    RoomLog.i(TAG, "unmuteMyVideo")
    // Same server-first flow as the audio unmute, with its own video sequence counter, and without
    // a publish flag.
    launch(callback) {
      checkInRtcChannelOrThrow()
      val event = newMuteAVEvent("video", false)
      // 向服务器发送请求同步流
      event.beginStep("server_mute")
      val sequence = getNextVideoActionSequence()
      val ret =
        retrofitRoomService.updateMemberStream(
          roomUuid,
          userUuid,
          "video",
          mapOf("value" to 1),
          sequence
        )
      event.setResult(ret)
      RoomLog.i(TAG, "unmuteMyVideo: ${ret.toShortString()}")
      ret.onSuccess {
        unmuteMyVideoSuccess(event)
      }.also {
        RoomReporter.reportEvent(event)
      }
    }
  }

  /**
   * The reverse of the mute path: the local flag is set, capture starts and the microphone pub
   * flag takes enableMediaPub; the rtc step gets the stored RTC error code.
   */
  private fun unmuteMyAudioSuccess(event: IntervalEvent, enableMediaPub: Boolean) {
    roomData.localMember.isAudioOn = true
    event.beginStep("rtc_mute")
    enableLocalAudio()
    enableAudioPubForMicrophone = enableMediaPub
    event.setResult(getAndClearRtcError())
  }

  /**
   * Sets the flag and starts capture. The engine's code from enableLocalVideo becomes the rtc_mute
   * step result.
   */
  private fun unmuteMyVideoSuccess(event: IntervalEvent) {
    roomData.localMember.isVideoOn = true
    event.beginStep("rtc_mute")
    enableLocalVideo()
    event.setResult(getAndClearRtcError())
  }

  override fun unsubscribeRemoteAudioStream(userUuid: String): Int {
    RoomLog.i(TAG, "unsubscribeRemoteAudioStream: userUuid=$userUuid")
    val member = roomData.uid2members[userUuid]
    val uid = member?.rtcUid?.toLongOrNull()
    if (uid != null) {
      return handleResult(
        rtcRepository.subscribeRemoteAudioStream(
          uid,
          false
        )
      )
    } else {
      return -1
    }
  }

  override fun unsubscribeRemoteAudioSubStream(userUuid: String): Int {
    RoomLog.i(TAG, "subscribeRemoteAudioSubStream: userUuid=$userUuid")
    val member = roomData.uid2members[userUuid]
    val uid = member?.rtcUid?.toLongOrNull()
    if (uid != null) {
      return handleResult(
        rtcRepository.subscribeRemoteAudioSubStream(
          uid,
          false
        )
      )
    } else {
      return -1
    }
  }

  override fun unsubscribeRemoteVideoStream(
    userUuid: String,
    streamType: NEVideoStreamType
  ): Int {
    RoomLog.i(TAG, "unsubscribeRemoteVideoStream: userUuid=$userUuid")
    val member = roomData.uid2members[userUuid]
    val uid = member?.rtcUid?.toLongOrNull()
    if (uid != null) {
      return handleResult(rtcRepository.subscribeRemoteVideoStream(uid, streamType, false))
    } else {
      return -1
    }
  }

  override fun unsubscribeRemoteVideoSubStream(userUuid: String): Int {
    RoomLog.i(TAG, "unsubscribeRemoteSubStreamVideo: userUuid=$userUuid")
    val member = roomData.uid2members[userUuid]
    val uid = member?.rtcUid?.toLongOrNull()
    if (uid != null) {
      return handleResult(rtcRepository.subscribeRemoteSubStreamVideo(uid, false))
    } else {
      return -1
    }
  }

  // 屏幕共享 这里callback是本地用户发起录屏的监听。
  override fun startScreenShare(
    screenShareResultData: Intent,
    mediaProjectionCallback: MediaProjection.Callback,
    callback: NECallback<Unit>?
  ) {
    RoomLog.d(TAG, "startLocalScreenShare")
    // Unlike stopScreenShare, this checks the client-side channel flag and answers -1 at once when
    // the client is not in the channel.
    launch {
      if (!myself.isInRtcChannelOnClientSide) {
        callback?.let { CallbackExt.onResult(it, -1, "Not in rtc channel") }
        return@launch
      }
      val screenConfig = NERtcScreenConfig()
      // Role screen params override the default config only when present. Without them,
      // NERtcScreenConfig keeps its defaults.
      val params = roomData.localMember.role.params
      params?.screen?.let {
        screenConfig.videoProfile = RtcUtils.getRtcVideoProfile(it.videoProfile)
        screenConfig.frameRate = RtcUtils.getRtcVideoFrameRate(it.fps)
      }
      // The server must accept the subVideo stream before capture starts, so a rejected share
      // never starts the engine's capture.
      retrofitRoomService.updateMemberStream(
        roomUuid,
        userUuid,
        "subVideo",
        mapOf("value" to 1)
      )
        .onSuccess {
          StartScreenShareAction(
            this@RtcControllerImpl,
            screenConfig,
            screenShareResultData,
            mediaProjectionCallback,
            callback
          )()
        }
        .onFailure {
          // On failure the server's code is passed through, with its message in the error text.
          StartScreenShareFailure(callback)(it.code, it.msg)
        }
    }
  }

  override fun startChannelMediaRelay(callback: NECallback<Unit>?) {
    RoomLog.i(TAG, "startChannelMediaRelay")
    launch {
      // The media relay starts with a server join request for the room, and its returned data goes
      // to the relay action. Only the callback hears a failure.
      retrofitRtcService.joinRtcChannel(roomUuid)
        .onSuccessWithData { StartChannelMediaRelayAction(this@RtcControllerImpl, callback)(it) }
        .onFailure {
          StartChannelMediaRelayFailure(callback)(it.code, it.msg)
        }
    }
  }

  /**
   * Builds a relay setup with exactly one destination, keyed by destChannel, whose info holds the
   * source channel, the destination and the uid.
   */
  fun ChannelMediaRelayConfiguration(
    srcChannel: String,
    destChannel: String,
    uid: Long
  ): NERtcMediaRelayParam.ChannelMediaRelayConfiguration {
    return NERtcMediaRelayParam().ChannelMediaRelayConfiguration().apply {
      setDestChannelInfo(
        destChannel,
        NERtcMediaRelayParam().ChannelMediaRelayInfo(
          srcChannel,
          destChannel,
          uid
        )
      )
    }
  }

  override fun stopChannelMediaRelay(): Int {
    RoomLog.i(TAG, "stopChannelMediaRelay")
    return handleResult(rtcRepository.stopChannelMediaRelay())
  }

  override fun stopMemberScreenShare(userUuid: String, callback: NECallback<Unit>?) {
    RoomLog.i(TAG, "stopMemberScreenShare: userUuid=$userUuid")
    launch(callback) {
      // An unknown member counts as not sharing. Both cases fail locally with -1, and no server
      // request is sent.
      val member = roomData.uid2members[userUuid]
      // 不在共享屏幕的情况直接失败
      if (member?.isSharingScreen != true) {
        return@launch NEResult<Unit>(-1, null, "User($userUuid) is not sharing screen")
      }
      val result = retrofitRoomService.deleteMemberStream(roomUuid, userUuid, "subVideo")
      RoomLog.i(TAG, "stopMemberScreenShare: user=$userUuid, result=${result.toShortString()}")
      result
    }
  }

  override fun stopScreenShare(callback: NECallback<Unit>?) {
    RoomLog.i(TAG, "stopLocalScreenShare")
    launch(callback) {
      // 不在共享屏幕的情况直接失败
      if (!roomData.localMember.isSharingScreen) {
        return@launch NEResult<Unit>(-1, null, "Local member is not sharing screen")
      }
      val result = retrofitRoomService.deleteMemberStream(roomUuid, userUuid, "subVideo")
      RoomLog.i(TAG, "stopLocalScreenShare: ${result.toShortString()}")
      result.onSuccess {
        StopScreenCaptureAction(this@RtcControllerImpl)()
      }
    }
  }

  override fun joinRtcChannel(callback: NECallback<Unit>?) {
    RoomLog.i(TAG, "joinRtcChannel")
    // This checks isInRtcChannel, not the client-side flag the mute paths use, and answers -1
    // synchronously without launching anything.
    if (roomData.localMember.isInRtcChannel) {
      val msg = "Failed to joinRtcChannel because you are already in Rtc Channel"
      RoomLog.e(TAG, msg)
      callback?.let { CallbackExt.onResult(it, -1, msg) }
      return
    }
    launch {
      joinRtcChannelMutex.withLock {
        val event = IntervalEvent("RoomKit_join_rtc")
        event.addCommonParams(joinResult)
        val eventCallback = IntervalEventCallback(event, callback)
        // A token is fetched first, and only its data leads to the channel join. A failed or
        // throwing fetch goes to FetchRtcTokenErrorAction with its code and message. The join
        // itself answers through eventCallback.
        executeCatching { FetchRtcTokenStep(this@RtcControllerImpl, event)() }
          .onSuccessWithData { JoinChannelWithTokenAction(this@RtcControllerImpl, event, eventCallback)(it) }
          .onFailure { FetchRtcTokenErrorAction(eventCallback)(it.code, it.msg) }
      }
    }
  }

  override fun leaveRtcChannel(callback: NECallback<Unit>?) {
    RoomLog.i(TAG, "leaveRtcChannel")
    launch(callback) {
      // The server leave comes first. The local leave runs only after the server reports success.
      retrofitRtcService.leaveRtcChannel(roomUuid)
        .onSuccess { LeaveRtcChannelAction(this@RtcControllerImpl)() }
        .onFailure {
          LeaveRtcChannelFailure(it.code, it.msg)
        }
    }
  }

  /**
   * Every mute and unmute event carries the join's common params plus the stream type, "audio" or
   * "video", and the mute direction.
   */
  private fun newMuteAVEvent(
    type: String,
    mute: Boolean
  ) = IntervalEvent("RoomKit_mute_av").apply {
    addCommonParams(joinResult)
    addParam("type", type)
    addParam("mute", mute)
  }

  /**
   * The local member's audio, video and sharing flags are cleared before the engine leaves. The
   * engine's leave code is returned and logged.
   */
  fun leaveLocalRtcChannel(): Int {
    // 离开房间内部接口，不主动同步自己流状态
    roomData.localMember.isAudioOn = false
    roomData.localMember.isVideoOn = false
    roomData.localMember.isSharingScreen = false
    return rtcRepository.leaveChannel()
        .also { RoomLog.i(TAG, "leaveLocalRtcChannel: result=$it") }
  }

  override fun destroy() {
    RoomLog.i(TAG, "destroy")
    joinRtcChannelCallback = null
    // The listener is removed first, so no engine callback arrives during teardown. Capture is
    // turned off only when this controller turned it on, and the engine for this roomUuid is
    // released last.
    rtcRepository.apply {
      rtcCallback?.let { removeListener(it) }
      releaseLocalVideoRender()
      if (audioEnabled) {
        enableLocalAudio(false)
      }
      if (videoEnabled) {
        enableLocalVideo(false)
      }
      release(roomUuid)
    }
    // Pending mute-sync jobs are cancelled after the engine is released. A job cancelled during
    // its server request reports its event as cancelled.
    cancelSyncAudioMuteStateJob()
    cancelSyncVideoMuteStateJob()
  }

  /**
   * Waits for the audio sync job and then the video one. Jobs already cancelled and cleared are
   * null and are skipped, so this returns at once when no sync is pending.
   */
  suspend fun waitUntilAudioAndVideoSyncJobsFinished() {
    syncAudioMuteStateJob?.join()
    syncVideoMuteStateJob?.join()
  }
}
