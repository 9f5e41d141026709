package com.netease.yunxin.kit.roomkit.impl

import android.content.Context
import com.netease.yunxin.kit.roomkit.api.NERoomKitOptions

/** What the SDK was initialised with; [current] is set by the SDK's initialise. */
class SDKContext(val localizationContext: Context, val options: NERoomKitOptions) {
    companion object {
        @Volatile
        lateinit var current: SDKContext
    }
}
