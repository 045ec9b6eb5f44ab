/*
 * Stand-in for Flutter's StandardMessageCodec, since Flutter's Android embedding is served by no
 * reachable registry. In-process, creation arguments pass as objects, so it encodes nothing.
 */
package io.flutter.plugin.common

class StandardMessageCodec private constructor() {
    companion object {
        @JvmField val INSTANCE = StandardMessageCodec()
    }
}
