package com.netease.yunxin.kit.roomkit.impl

import com.netease.yunxin.kit.roomkit.api.service.NESeatController
import com.netease.yunxin.kit.roomkit.impl.model.NEResultException

/** Fails a seat call in a room created without seats; the runner turns it into code -1. */
internal fun NESeatController.ensureSupportedOrThrow() {
    if (!isSupported()) {
        throw NEResultException(-1, "seats are not supported in this room")
    }
}
