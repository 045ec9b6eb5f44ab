package com.example.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.amazonaws.services.chime.sdk.meetings.audiovideo.AudioVideoFacade
import com.amazonaws.services.chime.sdk.meetings.session.DefaultMeetingSession
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionCredentials
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionURLs
import com.amazonaws.services.chime.sdk.meetings.session.defaultUrlRewriter
import com.amazonaws.services.chime.sdk.meetings.utils.logger.ConsoleLogger
import com.amazonaws.services.chime.sdk.meetings.utils.logger.LogLevel
import java.nio.file.Paths
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.manifest.AndroidManifest

/** A meeting map as the meeting service gives it, with spaces around each value. */
fun meeting(id: String): Map<String, Any?> = mapOf(
    "MeetingId" to " $id ",
    "MediaPlacement" to mapOf(
        "AudioHostUrl" to " audio.example.test:3478 ",
        "AudioFallbackUrl" to "wss://audio.example.test/fallback",
        "SignalingUrl" to "wss://signal.example.test/control",
        "TurnControlUrl" to "https://turn.example.test/control",
    ),
)

fun attendee(id: String): Map<String, Any?> =
    mapOf("AttendeeId" to " $id ", "ExternalUserId" to "user-$id", "JoinToken" to "token-$id")

fun newMeetingId() = "meeting-" + UUID.randomUUID()

/** Runs what is posted to the main thread, as tile events and sink deliveries are. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Another attendee of the meeting, in its own session, receiving remote video. */
fun otherAttendee(context: Context, meetingId: String, attendeeId: String): AudioVideoFacade {
    val urls = MeetingSessionURLs("fallback", "host", "turn", "signal", ::defaultUrlRewriter)
    val configuration = MeetingSessionConfiguration(urls, meetingId, null, MeetingSessionCredentials(attendeeId, attendeeId, "token"))
    return DefaultMeetingSession(configuration, ConsoleLogger(LogLevel.INFO), context).audioVideo.apply {
        start()
        startRemoteVideo()
    }
}

fun attendeeOf(meetingId: String, attendeeId: String) = AudioVideoFacade.attendeesIn(meetingId).single { it.attendeeId == attendeeId }

/**
 * Opens the app as its launcher does: the manifest's MAIN/LAUNCHER activity, created and resumed.
 * With no resource APK, Robolectric's package manager holds no activities, so the manifest is read here.
 */
fun launchApp(): MainActivity {
    val manifest = AndroidManifest(Paths.get("src/main/AndroidManifest.xml"), null, null)
    val launcher = manifest.activityDatas.values.single { activity ->
        activity.intentFilters.any { Intent.ACTION_MAIN in it.actions && Intent.CATEGORY_LAUNCHER in it.categories }
    }
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(manifest.packageName, launcher.name)
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(launcher.name) as Class<out Activity>
    return Robolectric.buildActivity(activityClass, intent).setup().get() as MainActivity
}
