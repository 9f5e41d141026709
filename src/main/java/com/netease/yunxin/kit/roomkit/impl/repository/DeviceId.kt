package com.netease.yunxin.kit.roomkit.impl.repository

import java.util.UUID

/** This process's device id: a random UUID, the same for the whole process. */
object DeviceId {
    val value: String = UUID.randomUUID().toString()
}
