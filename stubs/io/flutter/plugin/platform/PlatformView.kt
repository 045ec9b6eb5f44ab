/*
 * Stand-in for Flutter's platform-view types, since Flutter's Android embedding is served by no
 * reachable registry. The registry keeps factories by view type; its host call creates a view as
 * Flutter would for a Dart widget, and the view's dispose is what Flutter calls when it goes.
 */
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.StandardMessageCodec

interface PlatformView {
    fun getView(): View
    fun dispose()
}

abstract class PlatformViewFactory(val createArgsCodec: StandardMessageCodec?) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
    private val factories = mutableMapOf<String, PlatformViewFactory>()

    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewTypeId, factory) == null

    /** Host: creates a view of a registered type with the creation arguments Dart would send. */
    fun createView(context: Context, viewTypeId: String, viewId: Int, args: Any?): PlatformView =
        factories[viewTypeId]?.create(context, viewId, args)
            ?: throw IllegalStateException("no factory for view type $viewTypeId")
}

class PlatformViewsController {
    val registry = PlatformViewRegistry()
}
