/*
 * Maps each room-level change event by its type to the matching room listener callback. Every call
 * is posted through roomContext.notifyListenersDelay rather than run inside the change. An event
 * type with no branch here reaches no listener.
 */
package com.netease.yunxin.kit.roomkit.impl

import com.netease.yunxin.kit.roomkit.impl.model.PropertyChangeListener
import com.netease.yunxin.kit.roomkit.impl.model.RemainingSecondsChange
import com.netease.yunxin.kit.roomkit.impl.model.RoomDataChangeEvent
import com.netease.yunxin.kit.roomkit.impl.model.RoomLiveStateChange
import com.netease.yunxin.kit.roomkit.impl.model.RoomLockStateChange
import com.netease.yunxin.kit.roomkit.impl.model.RoomPropertiesChange

/** Turns changes of the room's own state into room listener calls, posted. */
internal class RoomInfoPropertyChangeListener(
    private val roomContext: RoomContextImpl
) : PropertyChangeListener<RoomDataChangeEvent> {

    override fun onPropertyChange(event: RoomDataChangeEvent) {
        when (event) {
            is RoomPropertiesChange -> {
                // Only each entry's value is passed on. Both maps go out in one posted block,
                // updated first. An empty map skips its callback, so a change with only deletions
                // calls only onRoomPropertiesDeleted.
                val updated = event.updated.mapValues { it.value.value }
                val deleted = event.deleted.mapValues { it.value.value }
                roomContext.notifyListenersDelay {
                    if (updated.isNotEmpty()) it.onRoomPropertiesChanged(updated)
                    if (deleted.isNotEmpty()) it.onRoomPropertiesDeleted(deleted)
                }
            }

            is RoomLockStateChange ->
                roomContext.notifyListenersDelay { it.onRoomLockStateChanged(event.isLocked) }

            is RoomLiveStateChange ->
                roomContext.notifyListenersDelay { it.onRoomLiveStateChanged(event.state) }

            is RemainingSecondsChange -> roomContext.notifyListenersDelay {
                it.onRoomRemainingSecondsRenewed(event.remainingSeconds)
            }
        }
    }
}
