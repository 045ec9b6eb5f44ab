/*
 * Stand-in for the Amazon Chime SDK's video tile types, which no reachable registry serves. No
 * frames are rendered: a render view only records which tile is bound to it.
 */
package com.amazonaws.services.chime.sdk.meetings.audiovideo.video

import android.content.Context
import android.view.View

data class VideoTileState(
    val tileId: Int,
    val attendeeId: String,
    val isLocalTile: Boolean,
    val isContent: Boolean,
)

interface VideoTileObserver {
    fun onVideoTileAdded(tileState: VideoTileState)
    fun onVideoTileRemoved(tileState: VideoTileState)
    fun onVideoTilePaused(tileState: VideoTileState)
    fun onVideoTileResumed(tileState: VideoTileState)
    fun onVideoTileSizeChanged(tileState: VideoTileState)
}

class DefaultVideoRenderView(context: Context) : View(context) {
    /** The tile this view shows, or null while none is bound. */
    var boundTileId: Int? = null
        internal set
}
