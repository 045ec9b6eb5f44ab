/*
 * Runs one shared meeting session and connects its video tiles to at most one local and one remote
 * render view, telling Flutter whether each kind of tile exists. join builds the session from
 * meeting and attendee maps and registers a tile observer before starting audio and video. Tile
 * callbacks are re-posted to the main thread, where onTileAdded and onTileRemoved record tile ids.
 * A tile is bound to a view only when session, view and tile id are all present, so attach calls
 * and tile events may arrive in either order. Every state change ends in emitTileState, which
 * posts the booleans "local" and "remote" to the event sink.
 */
package com.example.mobile

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.DefaultVideoRenderView
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileObserver
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileState
import com.amazonaws.services.chime.sdk.meetings.session.DefaultMeetingSession
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionCredentials
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionURLs
import com.amazonaws.services.chime.sdk.meetings.session.defaultUrlRewriter
import com.amazonaws.services.chime.sdk.meetings.utils.logger.ConsoleLogger
import com.amazonaws.services.chime.sdk.meetings.utils.logger.LogLevel
import io.flutter.plugin.common.EventChannel

/**
 * Chime Meeting 会话管理：加入/离开会议、本地与远端视频 tile 的绑定，以及向 Flutter 推送 tile 状态。
 */
object ChimeMeetingController {
    private const val TAG = "ChimeMeeting"
    /**
     * Shared main-looper handler; tile callbacks and sink deliveries are posted through it, so
     * they run on the main thread.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    private var session: DefaultMeetingSession? = null
    private var tileObserver: VideoTileObserver? = null
    /**
     * Ids of the current local and remote tiles, where null means no such tile; only one of each
     * is kept, so a later remote tile overwrites the earlier id.
     */
    private var localTileId: Int? = null
    private var remoteTileId: Int? = null

    /**
     * Views supplied by the platform views; leave does not clear them, so a view attached before
     * join is bound once its tile arrives.
     */
    private var localView: DefaultVideoRenderView? = null
    private var remoteView: DefaultVideoRenderView? = null

    /**
     * Volatile because it is read inside posted runnables without holding the object's lock.
     */
    @Volatile private var eventSink: EventChannel.EventSink? = null

    /**
     * Set from join and reset by leave; while false, setCamera leaves local video alone.
     */
    private var wantVideo: Boolean = false

    /**
     * Emits at once so a new listener gets the current flags without waiting for a change; a null
     * sink drops later events.
     */
    fun setEventSink(sink: EventChannel.EventSink?) {
        eventSink = sink
        emitTileState()
    }

    @Synchronized
    fun join(context: Context, meeting: Map<String, Any?>, attendee: Map<String, Any?>, video: Boolean) {
        // Tears down any earlier session first, so repeated joins leave one session with cleared
        // tile ids.
        leave()
        wantVideo = video

        // Throws IllegalArgumentException on missing or blank fields; because leave already ran, a
        // failed join leaves no session.
        val config = buildConfiguration(meeting, attendee)
        val logger = ConsoleLogger(LogLevel.INFO)
        val sess = DefaultMeetingSession(config, logger, context.applicationContext)
        val audioVideo = sess.audioVideo

        // 在 start 之前注册 observer
        val observer = object : VideoTileObserver {
            override fun onVideoTileAdded(tileState: VideoTileState) {
                // Content-share tiles are skipped, so they never take the remote slot.
                if (tileState.isContent) return
                mainHandler.post { onTileAdded(tileState) }
            }

            // Removal is not filtered by isContent, but onTileRemoved only clears slots whose id
            // matches.
            override fun onVideoTileRemoved(tileState: VideoTileState) {
                mainHandler.post { onTileRemoved(tileState) }
            }

            override fun onVideoTilePaused(tileState: VideoTileState) {}
            override fun onVideoTileResumed(tileState: VideoTileState) {}
            override fun onVideoTileSizeChanged(tileState: VideoTileState) {}
        }
        audioVideo.addVideoTileObserver(observer)
        tileObserver = observer

        // Audio and remote video always start; local video starts only when requested.
        audioVideo.start()
        audioVideo.startRemoteVideo()
        if (video) {
            audioVideo.startLocalVideo()
        }
        // Set only after the start calls; until then the rebind helpers return early.
        session = sess
        emitTileState()
        Log.i(TAG, "joined meeting=${config.meetingId} video=$video")
    }

    @Synchronized
    fun attachLocalView(view: DefaultVideoRenderView) {
        // Replaces the stored view and binds it right away if a local tile already exists.
        localView = view
        rebindLocal()
        emitTileState()
    }

    @Synchronized
    fun detachLocalView(view: DefaultVideoRenderView) {
        // Identity check so disposing an old view that a newer one has replaced does not unbind or
        // clear the newer one.
        if (localView !== view) return
        localTileId?.let { unbindQuiet(it) }
        localView = null
        emitTileState()
    }

    @Synchronized
    fun attachRemoteView(view: DefaultVideoRenderView) {
        remoteView = view
        rebindRemote()
        emitTileState()
    }

    @Synchronized
    fun detachRemoteView(view: DefaultVideoRenderView) {
        if (remoteView !== view) return
        remoteTileId?.let { unbindQuiet(it) }
        remoteView = null
        emitTileState()
    }

    @Synchronized
    fun setMuted(muted: Boolean) {
        // No-op when there is no session.
        val av = session?.audioVideo ?: return
        if (muted) av.realtimeLocalMute() else av.realtimeLocalUnmute()
    }

    @Synchronized
    fun setCamera(on: Boolean) {
        val av = session?.audioVideo ?: return
        // 加入时未请求视频，则不改动本地视频
        if (!wantVideo) return
        if (on) av.startLocalVideo() else av.stopLocalVideo()
    }

    @Synchronized
    fun switchCamera() {
        session?.audioVideo?.switchCamera()
    }

    @Synchronized
    fun leave() {
        // All SDK teardown sits in one try, so a failure is logged and the fields below are still
        // reset.
        val av = session?.audioVideo
        val observer = tileObserver
        try {
            localTileId?.let { av?.unbindVideoView(it) }
            remoteTileId?.let { av?.unbindVideoView(it) }
            if (observer != null) av?.removeVideoTileObserver(observer)
            av?.stopLocalVideo()
            av?.stop()
        } catch (e: Exception) {
            Log.w(TAG, "leave: ${e.message}")
        }
        // Views are kept, so they can be rebound after the next join.
        session = null
        tileObserver = null
        wantVideo = false
        localTileId = null
        remoteTileId = null
        emitTileState()
    }

    internal fun onTileAdded(tileState: VideoTileState) {
        // The local tile fills the local slot; any other tile overwrites the remote slot, so a
        // second remote attendee's tile replaces the first.
        if (tileState.isLocalTile) {
            localTileId = tileState.tileId
            rebindLocal()
        } else {
            remoteTileId = tileState.tileId
            rebindRemote()
        }
        emitTileState()
    }

    internal fun onTileRemoved(tileState: VideoTileState) {
        // Unbinds before clearing, then clears whichever slot holds the same id.
        unbindQuiet(tileState.tileId)
        val tid = tileState.tileId
        if (localTileId == tid) localTileId = null
        if (remoteTileId == tid) remoteTileId = null
        emitTileState()
    }

    /**
     * Binds only when session, view and tile id are all set, so whichever of attach or tile-added
     * comes last completes the binding; errors are logged, not thrown.
     */
    private fun rebindLocal() {
        val av = session?.audioVideo ?: return
        val view = localView ?: return
        val tid = localTileId ?: return
        try {
            av.bindVideoView(view, tid)
        } catch (e: Exception) {
            Log.w(TAG, "bind local: ${e.message}")
        }
    }

    private fun rebindRemote() {
        val av = session?.audioVideo ?: return
        val view = remoteView ?: return
        val tid = remoteTileId ?: return
        try {
            av.bindVideoView(view, tid)
        } catch (e: Exception) {
            Log.w(TAG, "bind remote: ${e.message}")
        }
    }

    /**
     * Swallows exceptions, since the tile may already be gone.
     */
    private fun unbindQuiet(tileId: Int) {
        try {
            session?.audioVideo?.unbindVideoView(tileId)
        } catch (_: Exception) {
        }
    }

    private fun emitTileState() {
        // The payload is built before posting, so it holds the flags at call time, not at delivery
        // time.
        val payload = hashMapOf<String, Any?>(
            "local" to (localTileId != null),
            "remote" to (remoteTileId != null),
        )
        mainHandler.post {
            try {
                eventSink?.success(payload)
            } catch (_: Exception) {
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun buildConfiguration(meeting: Map<String, Any?>, attendee: Map<String, Any?>): MeetingSessionConfiguration {
        // Expects MeetingId and a MediaPlacement map in meeting, and AttendeeId, ExternalUserId
        // and JoinToken in attendee.
        val meetingId = str(meeting, "MeetingId")
        val mp = meeting["MediaPlacement"] as? Map<String, Any?>
            ?: throw IllegalArgumentException("缺少 MediaPlacement")

        // 取 MediaPlacement 中的 URL，去除首尾空白后不可为空
        fun mpUrl(key: String): String {
            val t = mp[key]?.toString()?.trim() ?: ""
            if (t.isEmpty()) throw IllegalArgumentException("MediaPlacement.$key 为空")
            return t
        }
        val urls = MeetingSessionURLs(
            audioFallbackUrl = mpUrl("AudioFallbackUrl"),
            audioHostUrl = mpUrl("AudioHostUrl"),
            turnControlUrl = mpUrl("TurnControlUrl"),
            signalingUrl = mpUrl("SignalingUrl"),
            urlRewriter = ::defaultUrlRewriter,
            eventIngestionUrl = mp["EventIngestionUrl"]?.toString(),
        )
        val creds = MeetingSessionCredentials(
            attendeeId = str(attendee, "AttendeeId"),
            externalUserId = str(attendee, "ExternalUserId"),
            joinToken = str(attendee, "JoinToken"),
        )
        return MeetingSessionConfiguration(
            urls = urls,
            meetingId = meetingId,
            externalMeetingId = meeting["ExternalMeetingId"]?.toString(),
            credentials = creds,
        )
    }

    /**
     * Trims the value's string form, so " abc " gives "abc", while a missing or all-blank value
     * throws with the key name.
     */
    private fun str(map: Map<String, Any?>, key: String): String {
        val t = map[key]?.toString()?.trim() ?: ""
        if (t.isEmpty()) throw IllegalArgumentException("$key 为空")
        return t
    }
}
