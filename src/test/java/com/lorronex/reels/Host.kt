package com.lorronex.reels

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

// The phone's part that Robolectric leaves to a run or a test: the engine's native folder, the
// main looper's idling, starting the service that the app asked for; and a local web server.
object Host {

    fun app(): Application = RuntimeEnvironment.getApplication().apply {
        applicationInfo.nativeLibraryDir = File("stubs").absolutePath
    }

    /**
     * Creates, starts and resumes MainActivity. A phone does that in one main-thread message, so
     * the engine work that onCreate hands to another thread ends after onStart; holding the
     * engine's lock until then keeps that order here.
     */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        synchronized(YtdlpInit) { Robolectric.buildActivity(MainActivity::class.java, intent).setup() }

    /** Launches MainActivity and waits until its engine check at launch has shown "yt-dlp: …". */
    fun launchReady(intent: Intent? = null): MainActivity = launch(intent).get().also { activity ->
        idleUntil { activity.requireViewById<TextView>(R.id.status).text.startsWith("yt-dlp:") }
    }

    fun idleUntil(seconds: Int = 60, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the DownloadService that the app started, until it stops itself. */
    fun runStartedService(app: Application) {
        val intent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(DownloadService::class.java, intent).create()
            .startCommand(0, 1).get()
        idleUntil { shadowOf(service).isStoppedBySelf }
    }

    fun notificationText(app: Application): String? {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return shadowOf(nm).allNotifications.lastOrNull()
            ?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    }

    /** Serves the files under [root] on 127.0.0.1 (404 for the rest); [requests] gets each path. */
    fun serve(root: File, requests: MutableList<String> = mutableListOf()): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                requests += ex.requestURI.path
                val f = File(root, ex.requestURI.path)
                if (f.isFile) {
                    ex.sendResponseHeaders(200, f.length())
                    ex.responseBody.use { out -> f.inputStream().use { it.copyTo(out) } }
                } else {
                    ex.sendResponseHeaders(404, -1)
                    ex.close()
                }
            }
            start()
        }
}
