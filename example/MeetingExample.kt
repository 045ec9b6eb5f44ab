/*
 * The start: launches the app under Robolectric and plays the Dart side once with the meeting and
 * attendee of the JSON file named by -Dmeeting, printing each event, reply and what the Chime
 * stand-in shows. Run by the README's start command, not by the tests.
 */
package com.example.mobile

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AudioVideoFacade
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.DefaultVideoRenderView
import io.flutter.plugin.common.EventChannel
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs as a JUnit test under Robolectric, so the Flutter engine, main looper and platform views
 * exist without a device.
 */
@RunWith(RobolectricTestRunner::class)
class MeetingExample {
    /**
     * Nested objects are converted recursively so the channel gets plain maps; arrays and other
     * values stay as org.json returns them.
     */
    private fun JSONObject.toMap(): Map<String, Any?> =
        keys().asSequence().associateWith { key -> get(key).let { if (it is JSONObject) it.toMap() else it } }

    @Test
    fun run() {
        // getJSONObject throws if the file has no Meeting or Attendee object, so the run stops
        // before launching anything.
        val file = JSONObject(File(System.getProperty("meeting")).readText())
        val meeting = file.getJSONObject("Meeting").toMap()
        val attendee = file.getJSONObject("Attendee").toMap()
        val activity = launchApp()
        val engine = activity.flutterEngine!!
        val messenger = engine.dartExecutor.binaryMessenger
        // The listener attaches before any view or join, so the first printed event is the initial
        // tile state.
        messenger.listen(MainActivity.EVENT_CHANNEL, null, object : EventChannel.EventSink {
            override fun success(event: Any?) = println("event: $event")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("event error: $errorCode $errorMessage")
            override fun endOfStream() = println("event stream ended")
        })
        idle()
        // Ids 0 and 1 follow the list order, which is why show() reads tiles[0] as the local view
        // and tiles[1] as the remote one.
        val views = listOf("local", "remote").mapIndexed { id, role ->
            engine.platformViewsController.registry.createView(activity, MainActivity.VIEW_TYPE, id, mapOf("role" to role))
        }
        idle()
        // Trimmed because the meeting's values may carry surrounding spaces, and attendeesIn looks
        // meetings up by the exact string.
        val meetingId = meeting["MeetingId"].toString().trim()
        fun show() {
            val tiles = views.map { (it.getView() as DefaultVideoRenderView).boundTileId }
            println("  views: local shows tile ${tiles[0]}, remote shows tile ${tiles[1]}")
            AudioVideoFacade.attendeesIn(meetingId).forEach {
                val camera = if (it.localTile == null) "off" else if (it.isFrontCamera) "front" else "back"
                println("  ${it.attendeeId}: muted=${it.isMuted} camera=$camera")
            }
        }
        // Idles before printing so main-thread work posted by the call has run; returns true only
        // for a success reply.
        fun call(method: String, arguments: Any? = null): Boolean {
            val reply = messenger.invokeMethod(MainActivity.METHOD_CHANNEL, method, arguments)
            idle()
            println("$method -> $reply")
            show()
            return reply?.kind == "success"
        }

        // The steps below run only when join succeeds; the views are disposed either way.
        if (call("join", mapOf("meeting" to meeting, "attendee" to attendee, "video" to true))) {
            println("second attendee starts video")
            // A second session in the same meeting, receiving remote video; its camera tile is
            // what the remote view should show.
            val second = otherAttendee(activity, meetingId, "second-attendee")
            second.startLocalVideo()
            idle()
            show()
            call("setMuted", mapOf("muted" to true))
            call("setCamera", mapOf("on" to false))
            call("setCamera", mapOf("on" to true))
            call("switchCamera")
            call("leave")
            // Stopped only after leave, so the second attendee's tile is present for every earlier
            // step.
            second.stop()
        }
        views.forEach { it.dispose() }
        idle()
    }
}
