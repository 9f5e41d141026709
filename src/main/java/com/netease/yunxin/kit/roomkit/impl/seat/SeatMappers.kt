/*
 * Converts the internal seat models into the public NESeat types field by field, and exposes the
 * converters as function values. Lists keep their order and length, and onSeatType is the only
 * field that gets a value when missing.
 */
package com.netease.yunxin.kit.roomkit.impl.seat

import com.netease.yunxin.kit.roomkit.api.service.NESeatInfo
import com.netease.yunxin.kit.roomkit.api.service.NESeatInvitationItem
import com.netease.yunxin.kit.roomkit.api.service.NESeatItem
import com.netease.yunxin.kit.roomkit.api.service.NESeatRequestItem
import com.netease.yunxin.kit.roomkit.impl.model.SeatInfo
import com.netease.yunxin.kit.roomkit.impl.model.SeatInvitationItem
import com.netease.yunxin.kit.roomkit.impl.model.SeatItem
import com.netease.yunxin.kit.roomkit.impl.model.SeatRequestItem

/** A missing onSeatType becomes -1, as in the seat list events. */
private fun SeatItem.toNESeatItem() =
    NESeatItem(seatIndex, status, userUuid, userName, icon, onSeatType ?: -1, updated)

/**
 * creator and managers pass through unchanged; only the seat items are rebuilt.
 */
internal val seatInfoMapper: (SeatInfo) -> NESeatInfo = {
    NESeatInfo(it.creator, it.managers, it.seatItems.map { item -> item.toNESeatItem() })
}

/**
 * An empty list maps to an empty list, and request and invitation items carry the same four
 * fields.
 */
internal val seatRequestListMapper: (List<SeatRequestItem>) -> List<NESeatRequestItem> = { list ->
    list.map { NESeatRequestItem(it.seatIndex, it.user, it.userName, it.icon) }
}

internal val seatInvitationListMapper: (List<SeatInvitationItem>) -> List<NESeatInvitationItem> = { list ->
    list.map { NESeatInvitationItem(it.seatIndex, it.user, it.userName, it.icon) }
}
