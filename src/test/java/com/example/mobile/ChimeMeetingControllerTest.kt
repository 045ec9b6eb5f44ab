/*
 * Drives ChimeMeetingController directly, without Flutter channels, and reads each attendee's
 * state through AudioVideoFacade.attendeesIn. Views come from ChimeVideoViewFactory as Flutter
 * would create them, and extra attendees from otherAttendee, so tests can check which tile each
 * view is bound to. Tests idle the main looper after changes because tile events arrive there.
 * tearDown leaves, stops the other attendees and disposes the views, so no attendee stays in the
 * companion's meetings map for the next test.
 */
package com.example.mobile

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AudioVideoFacade
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.DefaultVideoRenderView
import io.flutter.plugin.platform.PlatformView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChimeMeetingControllerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val meetingId = newMeetingId()
    /**
     * The list's size gives each new view its id, and tearDown disposes every view in it.
     */
    private val platformViews = mutableListOf<PlatformView>()
    private val others = mutableListOf<AudioVideoFacade>()

    @After
    fun tearDown() {
        ChimeMeetingController.leave()
        others.forEach { it.stop() }
        platformViews.forEach { it.dispose() }
        idle()
    }

    /** A render view as Flutter creates it through the factory, for the "local" or "remote" slot. */
    private fun view(role: String): DefaultVideoRenderView =
        ChimeVideoViewFactory().create(context, platformViews.size, mapOf("role" to role))
            .also { platformViews += it }.getView() as DefaultVideoRenderView

    private fun join(id: String = meetingId, video: Boolean = true) {
        ChimeMeetingController.join(context, meeting(id), attendee("me"), video)
        idle()
    }

    /**
     * single() fails unless the meeting holds exactly one attendee me, so it also catches a rejoin
     * that leaves an old session behind.
     */
    private fun me() = attendeeOf(meetingId, "me")

    @Test
    fun joinReplacesAnEarlierSessionAndLeaveKeepsTheViews() {
        val local = view("local")
        // The first join is to a different meeting, so the second join must replace that session.
        join(newMeetingId())
        join()
        assertTrue(me().isJoined)
        // The view exists before join, so the local tile must bind when it is added rather than
        // when the view is created.
        assertEquals(me().localTile!!.tileId, local.boundTileId)

        ChimeMeetingController.leave()
        idle()
        assertTrue(AudioVideoFacade.attendeesIn(meetingId).isEmpty())
        // Leaving unbinds the view without disposing it, and the rejoin below binds that same view
        // to the new local tile.
        assertNull(local.boundTileId)

        join()
        assertEquals(me().localTile!!.tileId, local.boundTileId)
    }

    @Test
    fun joinWithAMissingOrBlankFieldThrowsAndLeavesNoSession() {
        // The cases cover a missing map, a whitespace-only URL and a null id, and each expects the
        // message to name its field.
        val cases = listOf(
            "MediaPlacement" to (meeting(meetingId) - "MediaPlacement"),
            "SignalingUrl" to meeting(meetingId).plus("MediaPlacement" to mapOf("AudioHostUrl" to "h", "AudioFallbackUrl" to "f", "SignalingUrl" to "  ", "TurnControlUrl" to "t")),
            "MeetingId" to meeting(meetingId).plus("MeetingId" to null),
        )
        for ((field, badMeeting) in cases) {
            // Each case first joins a good session, to check that a failed join still ends the
            // earlier one.
            join()
            val me = me()
            val error = assertThrows(IllegalArgumentException::class.java) {
                ChimeMeetingController.join(context, badMeeting, attendee("me"), true)
            }
            assertTrue(error.message!!.contains(field))
            assertFalse(me.isJoined)
            // setMuted after the failure must not reach the earlier session, which stays unmuted.
            ChimeMeetingController.setMuted(true)
            assertFalse(me.isMuted)
        }
        assertTrue(AudioVideoFacade.attendeesIn(meetingId).isEmpty())
    }

    @Test
    fun muteAndUnmute() {
        join()
        ChimeMeetingController.setMuted(true)
        assertTrue(me().isMuted)
        ChimeMeetingController.setMuted(false)
        assertFalse(me().isMuted)
    }

    @Test
    fun cameraTurnsAndSwitchesOnlyWhenJoinedWithVideo() {
        join()
        ChimeMeetingController.setCamera(false)
        assertNull(me().localTile)
        ChimeMeetingController.setCamera(true)
        assertNotNull(me().localTile)
        ChimeMeetingController.switchCamera()
        // Cameras start on the front, so one switch makes isFrontCamera false.
        assertFalse(me().isFrontCamera)

        // Rejoining without video must make setCamera(true) start no local tile.
        join(video = false)
        ChimeMeetingController.setCamera(true)
        assertNull(me().localTile)
    }

    @Test
    fun viewsAndTilesBindInEitherOrder() {
        join()
        val other = otherAttendee(context, meetingId, "other").also { others += it }
        other.startLocalVideo()
        idle()
        // The tiles exist before these views, so each view must bind as it is created.
        val local = view("local")
        val remote = view("remote")
        assertEquals(me().localTile!!.tileId, local.boundTileId)
        assertEquals(other.localTile!!.tileId, remote.boundTileId)

        // A content share never takes the remote slot.
        otherAttendee(context, meetingId, "other#content").also { others += it }.startLocalVideo()
        idle()
        assertEquals(other.localTile!!.tileId, remote.boundTileId)

        // Disposing a view that a newer one replaced leaves the newer one bound.
        val newer = view("remote")
        // platformViews[1] is the first remote view; binding newer had already unbound it, and
        // disposing it must leave newer bound.
        platformViews[1].dispose()
        assertNull(remote.boundTileId)
        assertEquals(other.localTile!!.tileId, newer.boundTileId)

        // A removed tile is unbound and its slot cleared; the next tile binds to the waiting view.
        other.stopLocalVideo()
        idle()
        assertNull(newer.boundTileId)
        // The restarted tile gets a new id from the meeting's counter, so the match below shows
        // the waiting view took the new tile.
        other.startLocalVideo()
        idle()
        assertEquals(other.localTile!!.tileId, newer.boundTileId)
    }
}
