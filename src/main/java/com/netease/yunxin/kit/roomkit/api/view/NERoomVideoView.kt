package com.netease.yunxin.kit.roomkit.api.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.netease.lava.api.IVideoRender

/**
 * A view showing a member's video; pass it to NERoomRtcController.setupRemoteVideoCanvas.
 */
open class NERoomVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    /** The child the RTC engine draws into. */
    val rtcVideoView: NERoomVideoRender =
        NERoomVideoRender(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
}

/**
 * The RTC engine's render target inside a [NERoomVideoView].
 */
class NERoomVideoRender(context: Context) : View(context), IVideoRender
