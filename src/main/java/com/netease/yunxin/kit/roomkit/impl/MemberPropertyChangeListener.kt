/*
 * Takes each member state change and, if its member is still the room's current member for that
 * user, turns it into room listener calls posted through roomContext.notifyListenersDelay. Before
 * anything is posted, a local stream change runs the matching rtcController sync, and a role
 * change reruns handleLocalMemberPermissions. The operator uuid is looked up in uid2members when
 * the event arrives, not when the posted block runs. The sharer uuid is kept on roomContext as
 * screen share turns on and off.
 */
package com.netease.yunxin.kit.roomkit.impl

import com.netease.yunxin.kit.roomkit.api.NERoomMember
import com.netease.yunxin.kit.roomkit.impl.model.AudioStateChange
import com.netease.yunxin.kit.roomkit.impl.model.InChatroomChange
import com.netease.yunxin.kit.roomkit.impl.model.InRtcChannelChange
import com.netease.yunxin.kit.roomkit.impl.model.LocalRoomMemberImpl
import com.netease.yunxin.kit.roomkit.impl.model.MemberPropertiesChange
import com.netease.yunxin.kit.roomkit.impl.model.MemberPropertyChangeEvent
import com.netease.yunxin.kit.roomkit.impl.model.PropertyChangeListener
import com.netease.yunxin.kit.roomkit.impl.model.RoleChange
import com.netease.yunxin.kit.roomkit.impl.model.RoomMemberImpl
import com.netease.yunxin.kit.roomkit.impl.model.ScreenShareStateChange
import com.netease.yunxin.kit.roomkit.impl.model.UserNameChange
import com.netease.yunxin.kit.roomkit.impl.model.VideoStateChange

/**
 * Turns member state changes into room listener calls, posted. A change of the local member's
 * streams is first applied to the RTC engine, at once, while the local member is in the channel;
 * so is the permission check of a role change, once per change.
 */
internal class MemberPropertyChangeListener(
    private val roomContext: RoomContextImpl
) : PropertyChangeListener<MemberPropertyChangeEvent> {

    override fun onPropertyChange(event: MemberPropertyChangeEvent) {
        val member = event.getSource()
        // A member replaced by a newer join of the same user no longer speaks for that user.
        if (roomContext.roomData.uid2members[member.userUuid] !== member) return
        when (event) {
            is UserNameChange -> roomContext.notifyListenersDelay(MemberNameChangedNotifier(event))
            is RoleChange -> {
                // This runs for every role change, whichever member it is for, and before the
                // listeners are notified.
                roomContext.handleLocalMemberPermissions(member)
                roomContext.notifyListenersDelay(MemberRoleChangedNotifier(event))
            }

            is AudioStateChange -> {
                // Listeners get muted = !newValue. So newValue false, meaning audio off, calls
                // onMemberAudioMuteChanged(member, true, operator).
                if (isLocalInRtc(member)) roomContext.rtcController.syncLocalAudioMuteState()
                val operator = memberOf(event.operatorUuid)
                roomContext.notifyListenersDelay {
                    it.onMemberAudioMuteChanged(member, !event.newValue, operator)
                }
            }

            is VideoStateChange -> {
                if (isLocalInRtc(member)) roomContext.rtcController.syncLocalVideoMuteState()
                val operator = memberOf(event.operatorUuid)
                roomContext.notifyListenersDelay {
                    it.onMemberVideoMuteChanged(member, !event.newValue, operator)
                }
            }

            is ScreenShareStateChange -> {
                // Only the member turning sharing on takes screenShareUserUuid. Turning it off
                // clears the field only when this member holds it. Example: A shares, then B
                // starts (uuid B), then A stops: the field stays B.
                if (event.newValue) {
                    roomContext.screenShareUserUuid = member.uuid
                } else if (roomContext.screenShareUserUuid == member.uuid) {
                    roomContext.screenShareUserUuid = null
                }
                // The sharer uuid is updated before the RTC sync runs.
                if (isLocalInRtc(member)) roomContext.rtcController.syncLocalScreenShareState()
                val operator = memberOf(event.operatorUuid)
                roomContext.notifyListenersDelay {
                    // Unlike audio and video, the screen-share flag is passed as is, not negated.
                    it.onMemberScreenShareStateChanged(member, event.newValue, operator)
                }
            }

            is InRtcChannelChange -> roomContext.notifyListenersDelay {
                if (event.newValue) {
                    // Each join or leave is reported as a list of one member, though the callbacks
                    // take lists.
                    it.onMemberJoinRtcChannel(listOf(member))
                } else {
                    it.onMemberLeaveRtcChannel(listOf(member))
                }
            }

            is InChatroomChange -> roomContext.notifyListenersDelay {
                if (event.newValue) {
                    it.onMemberJoinChatroom(listOf(member))
                } else {
                    it.onMemberLeaveChatroom(listOf(member))
                }
            }

            is MemberPropertiesChange -> {
                // Only each entry's value is kept, and both maps are built before posting. A
                // change with keys in both maps fires both callbacks, updated first. An empty map
                // fires neither callback.
                val updated = event.updated.mapValues { it.value.value }
                val deleted = event.deleted.mapValues { it.value.value }
                roomContext.notifyListenersDelay {
                    if (updated.isNotEmpty()) it.onMemberPropertiesChanged(member, updated)
                    if (deleted.isNotEmpty()) it.onMemberPropertiesDeleted(member, deleted)
                }
            }
        }
    }

    /**
     * A remote member, or a local one not in the channel on the client side, skips the engine
     * sync, and only its listeners are notified.
     */
    private fun isLocalInRtc(member: RoomMemberImpl): Boolean =
        member is LocalRoomMemberImpl && member.isInRtcChannelOnClientSide

    /**
     * A null uuid, or one with no current member (for example an operator who has left), gives a
     * null operator to the listeners.
     */
    private fun memberOf(uuid: String?): NERoomMember? =
        uuid?.let { roomContext.roomData.uid2members[it] }
}
