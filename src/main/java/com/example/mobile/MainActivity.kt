/*
 * The Flutter entry: joins the meeting bridge to Dart. Method calls on METHOD_CHANNEL go to
 * ChimeMeetingController, the tile-state stream is EVENT_CHANNEL, and video platform views are
 * created under VIEW_TYPE.
 */
package com.example.mobile

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/**
 * Only configureFlutterEngine is overridden; the channels and the view factory are registered on
 * each engine it is given.
 */
class MainActivity : FlutterActivity() {
    companion object {
        /**
         * Channels and view types are matched by name, so the Dart side must use these same three
         * strings.
         */
        const val METHOD_CHANNEL = "chime"
        const val EVENT_CHANNEL = "chime/tiles"
        const val VIEW_TYPE = "chime/video"
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // Each branch replies exactly once. Missing booleans default to false, so setMuted without
        // muted unmutes and setCamera without on turns the camera off; missing maps become empty
        // maps that lack every field join checks.
        MethodChannel(messenger, METHOD_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "join" -> try {
                    // Only IllegalArgumentException, which join throws for a missing or blank
                    // field, becomes a join_failed error whose message names that field; other
                    // exceptions are not caught here.
                    ChimeMeetingController.join(
                        this,
                        call.argument<Map<String, Any?>>("meeting").orEmpty(),
                        call.argument<Map<String, Any?>>("attendee").orEmpty(),
                        call.argument<Boolean>("video") ?: false,
                    )
                    result.success(null)
                } catch (e: IllegalArgumentException) {
                    result.error("join_failed", e.message, null)
                }
                "leave" -> ChimeMeetingController.leave().also { result.success(null) }
                "setMuted" -> ChimeMeetingController.setMuted(call.argument<Boolean>("muted") ?: false).also { result.success(null) }
                "setCamera" -> ChimeMeetingController.setCamera(call.argument<Boolean>("on") ?: false).also { result.success(null) }
                "switchCamera" -> ChimeMeetingController.switchCamera().also { result.success(null) }
                else -> result.notImplemented()
            }
        }
        // The controller holds the sink only between listen and cancel; the tests show it sends
        // the current tile state as soon as a listener attaches, and nothing after cancel.
        EventChannel(messenger, EVENT_CHANNEL).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                ChimeMeetingController.setEventSink(events)
            }

            override fun onCancel(arguments: Any?) {
                ChimeMeetingController.setEventSink(null)
            }
        })
        flutterEngine.platformViewsController.registry.registerViewFactory(VIEW_TYPE, ChimeVideoViewFactory())
    }
}
