package com.netease.yunxin.kit.roomkit.impl

import android.content.Context

/** The application context, registered by the SDK's initialise. */
object ContextRegistry {
    lateinit var context: Context
}
