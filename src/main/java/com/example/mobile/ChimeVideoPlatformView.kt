/*
 * Wraps one render view as a Flutter platform view and registers it with ChimeMeetingController,
 * as the local view when role is "local" and as the remote view otherwise; dispose detaches the
 * same view from the same slot.
 */
package com.example.mobile

import android.content.Context
import android.view.View
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.DefaultVideoRenderView
import io.flutter.plugin.platform.PlatformView

internal class ChimeVideoPlatformView(
    context: Context,
    private val role: String,
) : PlatformView {
    /**
     * Black background shows until a tile is bound.
     */
    private val renderView = DefaultVideoRenderView(context).apply {
        setBackgroundColor(android.graphics.Color.BLACK)
    }

    init {
        if (role == "local") {
            ChimeMeetingController.attachLocalView(renderView)
        } else {
            ChimeMeetingController.attachRemoteView(renderView)
        }
    }

    override fun getView(): View = renderView

    override fun dispose() {
        if (role == "local") {
            ChimeMeetingController.detachLocalView(renderView)
        } else {
            ChimeMeetingController.detachRemoteView(renderView)
        }
    }
}
