/*
 * Drives the meeting through MainActivity's Flutter channels: method calls go over METHOD_CHANNEL
 * with replies checked by kind, and tile-state events are collected from EVENT_CHANNEL. Each test
 * instance launches the app, so every test gets a fresh activity and engine. tearDown leaves,
 * cancels the event stream and disposes the views, then idles so posted work finishes before the
 * next test.
 */
package com.example.mobile

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AudioVideoFacade
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.platform.PlatformView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val meetingId = newMeetingId()
    private val activity = launchApp()
    private val engine = activity.flutterEngine!!
    private val messenger = engine.dartExecutor.binaryMessenger
    private val platformViews = mutableListOf<PlatformView>()

    @After
    fun tearDown() {
        call("leave")
        messenger.cancel(MainActivity.EVENT_CHANNEL, null)
        platformViews.forEach { it.dispose() }
        idle()
    }

    /**
     * The reply is asserted non-null, and idle runs after every call so events the call posts are
     * delivered before the caller checks them.
     */
    private fun call(method: String, arguments: Any? = null): BinaryMessenger.Reply =
        messenger.invokeMethod(MainActivity.METHOD_CHANNEL, method, arguments)!!.also { idle() }

    private fun joinArguments(meeting: Map<String, Any?> = meeting(meetingId)) =
        mapOf("meeting" to meeting, "attendee" to attendee("me"), "video" to true)

    private fun me() = attendeeOf(meetingId, "me")

    @Test
    fun channelCallsDriveTheMeeting() {
        // Reply kinds seen in these tests are success, error and notImplemented.
        assertEquals("success", call("join", joinArguments()).kind)
        assertTrue(me().isJoined)
        call("setMuted", mapOf("muted" to true))
        assertTrue(me().isMuted)
        call("setCamera", mapOf("on" to false))
        assertNull(me().localTile)
        call("switchCamera")
        assertFalse(me().isFrontCamera)
        assertEquals("success", call("leave").kind)
        assertTrue(AudioVideoFacade.attendeesIn(meetingId).isEmpty())
    }

    @Test
    fun joinErrorAndUnknownMethodReplies() {
        // Without MediaPlacement join throws, and the handler turns that into an error reply
        // naming the field.
        val reply = call("join", joinArguments(meeting(meetingId) - "MediaPlacement"))
        assertEquals("error", reply.kind)
        assertTrue(reply.errorMessage!!.contains("MediaPlacement"))
        // record has no branch in the handler, so the else branch answers notImplemented.
        assertEquals("notImplemented", call("record").kind)
    }

    @Test
    fun tileStateStreamsToTheListener() {
        val events = mutableListOf<Any?>()
        messenger.listen(MainActivity.EVENT_CHANNEL, null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events += event }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun endOfStream() {}
        })
        idle()
        // A listener receives the current state at once; with no view bound yet, both slots are
        // false.
        assertEquals(listOf(mapOf("local" to false, "remote" to false)), events)

        val registry = engine.platformViewsController.registry
        // The views exist before join, so the flags change when tiles bind, not when the views
        // appear.
        platformViews += registry.createView(activity, MainActivity.VIEW_TYPE, 1, mapOf("role" to "local"))
        platformViews += registry.createView(activity, MainActivity.VIEW_TYPE, 2, mapOf("role" to "remote"))
        call("join", joinArguments())
        assertEquals(mapOf("local" to true, "remote" to false), events.last())
        val other = otherAttendee(activity, meetingId, "other")
        other.startLocalVideo()
        idle()
        assertEquals(mapOf("local" to true, "remote" to true), events.last())
        other.stop()
        idle()
        // Stopping the other attendee removes its tile, so remote drops back to false while local
        // stays bound.
        assertEquals(mapOf("local" to true, "remote" to false), events.last())

        messenger.cancel(MainActivity.EVENT_CHANNEL, null)
        val seen = events.size
        call("leave")
        // After cancel the controller has no sink, so leave, which unbinds the local view, sends
        // nothing.
        assertEquals(seen, events.size)
    }
}
