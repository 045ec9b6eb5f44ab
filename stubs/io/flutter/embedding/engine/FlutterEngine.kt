/*
 * Stand-in for Flutter's engine, since Flutter's Android embedding is served by no reachable
 * registry. It runs no Dart: it holds the messenger and the platform-view registry that the
 * activity configures, and that a run uses to play the Dart side.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewsController

class FlutterEngine(val context: Context) {
    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController()
}
