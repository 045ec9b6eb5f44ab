/*
 * Creates video platform views from args decoded by StandardMessageCodec, where the "role" entry
 * picks the slot and missing args, a non-map value or an absent role all give "remote".
 */
package com.example.mobile

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class ChimeVideoViewFactory : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    @Suppress("UNCHECKED_CAST")
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val params = args as? Map<String, Any?>
        val role = params?.get("role")?.toString() ?: "remote"
        return ChimeVideoPlatformView(context, role)
    }
}
