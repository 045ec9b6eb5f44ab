/*
 * Stand-in for Flutter's binary messenger, since Flutter's Android embedding is served by no
 * reachable registry. In-process there is no Dart side and no codec: channels leave their handlers
 * here by name, and the host calls below play the Dart side against them.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    internal val methodHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = mutableMapOf<String, EventChannel.StreamHandler>()

    /** What a method call was answered with; kind is "success", "error" or "notImplemented". */
    data class Reply(val kind: String, val value: Any? = null, val errorCode: String? = null, val errorMessage: String? = null)

    /** Host: sends a method call on a channel as Dart would; null while the handler has not answered. */
    fun invokeMethod(channel: String, method: String, arguments: Any?): Reply? {
        var reply: Reply? = null
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply("success", result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply("error", errorDetails, errorCode, errorMessage)
            }
            override fun notImplemented() { reply = Reply("notImplemented") }
        }
        methodHandlers[channel]?.onMethodCall(MethodCall(method, arguments), result) ?: result.notImplemented()
        return reply
    }

    /** Host: starts listening on an event channel as Dart would; its events go to [events]. */
    fun listen(channel: String, arguments: Any?, events: EventChannel.EventSink) {
        streamHandlers[channel]?.onListen(arguments, events)
    }

    /** Host: cancels the listening on an event channel. */
    fun cancel(channel: String, arguments: Any?) {
        streamHandlers[channel]?.onCancel(arguments)
    }
}
