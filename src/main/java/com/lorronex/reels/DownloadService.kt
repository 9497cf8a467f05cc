/*
 * Runs a media download in a foreground service that outlives the Activity. start() packs the URL
 * and audio flag into an intent. onStartCommand checks the URL, shows a foreground notification
 * and launches runDownload on an IO coroutine. runDownload builds a yt-dlp request into a fresh
 * cache folder and mirrors progress into DownloadState.flow and the notification. It then passes
 * each finished file to MediaSaver and reports the outcome. In its finally block it attempts to
 * delete the folder and stops the service.
 */
package com.lorronex.reels

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

//  ÖN-PLAN indirme: Activity kapanınca da sürer (startForegroundService).
//  yt-dlp ile indirir -> MediaSaver ile GALERİYE kaydeder
//  -> DownloadState üzerinden UI'ye ilerleme iletir.
class DownloadService : Service() {

    companion object {
        const val EXTRA_URL = "extra_url"
        const val EXTRA_AUDIO = "extra_audio"
        private const val CHANNEL_ID = "downloads"
        private const val NOTIF_ID = 1001

        /**
         * ContextCompat.startForegroundService requires the service to call startForeground soon
         * after it starts, and onStartCommand does that before any work begins.
         */
        fun start(context: Context, url: String, audio: Boolean) {
            val i = Intent(context, DownloadService::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_AUDIO, audio)
            ContextCompat.startForegroundService(context, i)
        }
    }

    /**
     * The IO dispatcher suits the blocking execute call. SupervisorJob keeps one failed job from
     * cancelling the scope's other jobs.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or extra becomes an empty string, so the check below stops the service
        // instead of calling yt-dlp with no URL.
        val url = intent?.getStringExtra(EXTRA_URL)?.trim().orEmpty()
        val audio = intent?.getBooleanExtra(EXTRA_AUDIO, false) ?: false
        if (url.isEmpty()) {
            stopSelf(); return START_NOT_STICKY
        }
        createChannel()
        // The channel is created first because from Android O onward a notification is posted to
        // its channel.
        startForeground(NOTIF_ID, notification("Hazirlaniyor…", 0, indeterminate = true))
        scope.launch { runDownload(url, audio) }
        return START_NOT_STICKY
    }

    private suspend fun runDownload(url: String, audio: Boolean) {
        DownloadState.flow.value = DownloadState.Status(true, 0f, "Hazirlaniyor…")
        // Each job gets its own timestamped folder, so the listing after execute sees only this
        // job's output.
        val outDir = File(cacheDir, "dl_" + System.currentTimeMillis()).apply { mkdirs() }
        try {
            YtdlpInit.ensure(applicationContext)
            val lower = url.lowercase(Locale.ROOT)
            val isInstagram = "instagram.com" in lower
            // Instagram gönderi yolu: /p/ ve /tv/.
            // Foto kaydı (write-thumbnail) SADECE bu URL'lerde açık.
            val isInstaPost = isInstagram && ("/p/" in lower || "/tv/" in lower)
            val req = YoutubeDLRequest(url).apply {
                // The title is cut to 50 characters and followed by the id, and
                // --restrict-filenames limits the characters used, which keeps names short and
                // usable by MediaSaver.
                addOption("-o", File(outDir, "%(title).50s.%(id)s.%(ext)s").absolutePath)
                addOption("--no-mtime")
                addOption("--restrict-filenames")
                // Instagram URLs skip --no-playlist, so they may yield several files, which the
                // save loop below handles.
                if (!isInstagram) addOption("--no-playlist")
                // Instagram: SADECE kayıtlı cookie dosyası varsa onu kullan.
                if (isInstagram && CookieStore.hasCookies(applicationContext)) {
                    addOption("--cookies", CookieStore.file(applicationContext).absolutePath)
                }
                if (audio) {
                    addOption("-x"); addOption("--audio-format", "mp3"); addOption("--audio-quality", "0")
                } else {
                    addOption("--merge-output-format", "mp4")
                    if (isInstaPost) {
                        // IG gönderisinde video formatı olmayabilir:
                        // --write-thumbnail ile kapak/foto da kaydedilir,
                        // format bulunamaması indirmeyi durdurmaz.
                        addOption("--write-thumbnail")
                        addOption("--ignore-no-formats-error")
                        addOption("--no-abort-on-error")
                    } else if (!isInstagram) {
                        // Selects the best video merged with the best audio, and falls back to the
                        // best single file when they cannot be merged.
                        addOption("-f", "bv*+ba/b")
                    }
                }
            }
            val procId = "job_" + System.currentTimeMillis()
            var error: Throwable? = null
            // Failure is only recorded here, so files written before an error are still saved; the
            // error is thrown only if no usable file remains.
            runCatching {
                YoutubeDL.getInstance().execute(req, procId) { progress, _, _ ->
                    val p = if (progress < 0) 0f else progress
                    DownloadState.flow.value = DownloadState.Status(true, p / 100f, "Indiriliyor %${p.toInt()}")
                    updateNotification("Indiriliyor %${p.toInt()}", p.toInt())
                }
            }.onFailure { error = it }
            // Yarım (.part, .ytdl), boş ve .json dosyaları hariç,
            // ada göre sıralı indirilen dosyalar.
            val files = outDir.listFiles()?.filter {
                // For example, "a.mp4" is kept, while "a.mp4.part" and zero-length files are
                // dropped; sorting by name fixes the save order.
                it.isFile && !it.name.endsWith(".part") && it.length() > 0 &&
                        !it.name.endsWith(".ytdl") && !it.name.endsWith(".json")
            }?.sortedBy { it.name } ?: emptyList()
            if (files.isEmpty()) throw (error ?: IllegalStateException("Dosya olusmadi"))
            updateNotification("Galeriye kaydediliyor…", 100)
            var saved = 0; var lastPath = ""
            // lastPath ends as the last saved file's path, and it is shown only when exactly one
            // file was saved.
            files.forEach { lastPath = MediaSaver.save(applicationContext, it); saved++ }
            val finalMsg = if (saved == 1) "Kaydedildi:\n$lastPath" else "$saved dosya galeriye kaydedildi"
            DownloadState.flow.value = DownloadState.Status(false, 1f, finalMsg)
            updateNotification("Tamamlandi ✓ ($saved)", 100, ongoing = false)
        } catch (e: Exception) {
            // Exceptions without a message get a fixed fallback text, so the UI never shows "Hata:
            // null".
            val msg = e.message ?: "bilinmeyen hata"
            DownloadState.flow.value = DownloadState.Status(false, 0f, "Hata: $msg")
            updateNotification("Hata: $msg", 0, ongoing = false)
        } finally {
            // Runs on success and failure alike; runCatching keeps a cleanup error from replacing
            // the reported result.
            runCatching { outDir.deleteRecursively() }
            // The service waits 1.2 s after cleanup before leaving the foreground.
            delay(1200)
            // DETACH leaves the final success or error notification visible after the service
            // stops.
            stopForeground(STOP_FOREGROUND_DETACH)
            stopSelf()
        }
    }

    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW posts without sound.
            val ch = NotificationChannel(CHANNEL_ID, "Indirmeler", NotificationManager.IMPORTANCE_LOW)
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(ch)
        }
    }

    private fun notification(text: String, progress: Int, indeterminate: Boolean = false, ongoing: Boolean = true): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(ongoing)
            .setOnlyAlertOnce(true)
            .setProgress(100, progress, indeterminate)
            .build()

    private fun updateNotification(text: String, progress: Int, ongoing: Boolean = true) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Reuses NOTIF_ID, so this replaces the foreground notification in place rather than
        // adding a new one.
        nm.notify(NOTIF_ID, notification(text, progress, indeterminate = false, ongoing = ongoing))
    }
}
