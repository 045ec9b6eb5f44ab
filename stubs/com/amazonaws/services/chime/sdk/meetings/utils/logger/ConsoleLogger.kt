/*
 * Stand-in for the Amazon Chime SDK's console logger, which no reachable registry serves: it writes
 * each message of its level or above to android.util.Log.
 */
package com.amazonaws.services.chime.sdk.meetings.utils.logger

import android.util.Log

enum class LogLevel(val priority: Int) {
    VERBOSE(Log.VERBOSE),
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR),
}

class ConsoleLogger(private val level: LogLevel) {
    fun debug(tag: String, msg: String) = log(LogLevel.DEBUG, tag, msg)

    fun info(tag: String, msg: String) = log(LogLevel.INFO, tag, msg)

    private fun log(at: LogLevel, tag: String, msg: String) {
        if (at.priority >= level.priority) Log.println(at.priority, tag, msg)
    }
}
