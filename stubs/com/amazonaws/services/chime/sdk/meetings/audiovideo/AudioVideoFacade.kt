/*
 * Stand-in for the Amazon Chime SDK's audio-video facade, which no reachable registry serves. The
 * meeting service, camera and renderer are played in-process: an attendee that starts is in the
 * meeting of its meetingId, its camera sends one video tile that every attendee receiving remote
 * video is told of, and render views record the tile bound to them.
 */
package com.amazonaws.services.chime.sdk.meetings.audiovideo

import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.DefaultVideoRenderView
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileObserver
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileState
import com.amazonaws.services.chime.sdk.meetings.utils.logger.ConsoleLogger

class AudioVideoFacade internal constructor(
    val meetingId: String,
    val attendeeId: String,
    private val logger: ConsoleLogger,
) {
    private val observers = mutableListOf<VideoTileObserver>()
    /** Tiles this attendee knows: its local tile and the remote tiles it receives, by tile id. */
    private val tiles = linkedMapOf<Int, VideoTileState>()
    private val boundViews = mutableMapOf<Int, DefaultVideoRenderView>()
    private var receivingRemote = false

    var isJoined = false
        private set
    var isMuted = false
        private set
    var isFrontCamera = true
        private set
    /** This attendee's camera tile while its camera sends, else null. */
    var localTile: VideoTileState? = null
        private set

    fun addVideoTileObserver(observer: VideoTileObserver) {
        observers += observer
    }

    fun removeVideoTileObserver(observer: VideoTileObserver) {
        observers -= observer
    }

    fun start() {
        if (isJoined) return
        isJoined = true
        meetings.getOrPut(meetingId) { Meeting() }.attendees += this
        logger.info(TAG, "$attendeeId joined $meetingId")
    }

    fun stop() {
        if (!isJoined) return
        stopLocalVideo()
        tiles.values.toList().forEach(::removeTile)
        receivingRemote = false
        isJoined = false
        meetings[meetingId]?.attendees?.remove(this)
        logger.info(TAG, "$attendeeId left $meetingId")
    }

    fun startRemoteVideo() {
        receivingRemote = true
        others().mapNotNull { it.localTile }.forEach { addTile(it.copy(isLocalTile = false)) }
    }

    fun startLocalVideo() {
        val meeting = meetings[meetingId]
        if (localTile != null || meeting == null || !isJoined) return
        val tile = VideoTileState(meeting.nextTileId++, attendeeId, true, attendeeId.endsWith("#content"))
        localTile = tile
        addTile(tile)
        others().filter { it.receivingRemote }.forEach { it.addTile(tile.copy(isLocalTile = false)) }
    }

    fun stopLocalVideo() {
        val tile = localTile ?: return
        localTile = null
        removeTile(tile)
        others().forEach { other -> other.tiles[tile.tileId]?.let(other::removeTile) }
    }

    fun bindVideoView(view: DefaultVideoRenderView, tileId: Int) {
        if (tileId !in tiles) return
        boundViews.values.remove(view)
        boundViews.remove(tileId)?.boundTileId = null
        boundViews[tileId] = view
        view.boundTileId = tileId
    }

    fun unbindVideoView(tileId: Int) {
        boundViews.remove(tileId)?.boundTileId = null
    }

    fun realtimeLocalMute() {
        isMuted = true
    }

    fun realtimeLocalUnmute() {
        isMuted = false
    }

    fun switchCamera() {
        isFrontCamera = !isFrontCamera
    }

    private fun others() = meetings[meetingId]?.attendees.orEmpty().filter { it !== this }

    private fun addTile(tile: VideoTileState) {
        tiles[tile.tileId] = tile
        logger.debug(TAG, "$attendeeId tile added $tile")
        observers.toList().forEach { it.onVideoTileAdded(tile) }
    }

    private fun removeTile(tile: VideoTileState) {
        tiles.remove(tile.tileId)
        unbindVideoView(tile.tileId)
        logger.debug(TAG, "$attendeeId tile removed $tile")
        observers.toList().forEach { it.onVideoTileRemoved(tile) }
    }

    private class Meeting {
        val attendees = mutableListOf<AudioVideoFacade>()
        var nextTileId = 1
    }

    companion object {
        private const val TAG = "ChimeStandIn"
        /** Stands in for the meeting service: the meetings that have attendees, by meetingId. */
        private val meetings = mutableMapOf<String, Meeting>()

        /** The attendees now in a meeting, for a run to read their state. */
        fun attendeesIn(meetingId: String): List<AudioVideoFacade> = meetings[meetingId]?.attendees.orEmpty().toList()
    }
}
