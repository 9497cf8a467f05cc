package com.lorronex.reels

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The phone's part that Robolectric leaves to a run or a test: the engine's native folder, the
// main looper's idling, and starting the service that the app asked for.
object Host {

    fun app(): Application = RuntimeEnvironment.getApplication().apply {
        applicationInfo.nativeLibraryDir = File("stubs").absolutePath
    }

    fun idleUntil(seconds: Int = 120, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the DownloadService that the app started, until it stops itself. */
    fun runStartedService(app: Application): DownloadService {
        val intent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(DownloadService::class.java, intent).create()
            .startCommand(0, 1).get()
        idleUntil { shadowOf(service).isStoppedBySelf }
        return service
    }

    fun notificationText(app: Application): String? {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return shadowOf(nm).allNotifications.lastOrNull()
            ?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    }
}
