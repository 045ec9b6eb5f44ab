/*
 * Stand-in for the Amazon Chime SDK's meeting session types, which no reachable registry serves.
 * The configuration classes hold what they are given; DefaultMeetingSession gives one
 * AudioVideoFacade per session, and sessions of the same meetingId meet in-process.
 */
package com.amazonaws.services.chime.sdk.meetings.session

import android.content.Context
import com.amazonaws.services.chime.sdk.meetings.audiovideo.AudioVideoFacade
import com.amazonaws.services.chime.sdk.meetings.utils.logger.ConsoleLogger

/** Leaves every URL as it is. */
fun defaultUrlRewriter(url: String): String = url

data class MeetingSessionURLs(
    val audioFallbackUrl: String,
    val audioHostUrl: String,
    val turnControlUrl: String,
    val signalingUrl: String,
    val urlRewriter: (String) -> String,
    val eventIngestionUrl: String? = null,
)

data class MeetingSessionCredentials(
    val attendeeId: String,
    val externalUserId: String,
    val joinToken: String,
)

data class MeetingSessionConfiguration(
    val urls: MeetingSessionURLs,
    val meetingId: String,
    val externalMeetingId: String? = null,
    val credentials: MeetingSessionCredentials,
)

class DefaultMeetingSession(
    val configuration: MeetingSessionConfiguration,
    logger: ConsoleLogger,
    context: Context,
) {
    val audioVideo = AudioVideoFacade(configuration.meetingId, configuration.credentials.attendeeId, logger)
}
