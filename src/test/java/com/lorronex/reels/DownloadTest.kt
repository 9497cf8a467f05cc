package com.lorronex.reels

import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns.DISPLAY_NAME
import android.provider.MediaStore.MediaColumns.MIME_TYPE
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.nio.file.Files
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// Jobs 1, 2, 3 and 6: MainActivity and the DownloadService it starts, with the engine's stand-in,
// against a local server that serves a short clip made with ffmpeg.
@RunWith(RobolectricTestRunner::class)
class DownloadTest {

    companion object {
        private lateinit var server: HttpServer
        private val base get() = "http://127.0.0.1:${server.address.port}"

        private fun ffmpeg(vararg args: String) =
            assertEquals(0, ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", *args).start().waitFor())

        @BeforeClass @JvmStatic
        fun serve() {
            val root = Files.createTempDirectory("www").toFile()
            val post = File(root, "instagram.com/p").apply { mkdirs() }
            ffmpeg("-f", "lavfi", "-i", "testsrc=duration=1:size=64x48:rate=10",
                "-f", "lavfi", "-i", "sine=duration=1", "-shortest", "$root/clip.mp4")
            ffmpeg("-f", "lavfi", "-i", "color=red:size=32x32", "-frames:v", "1", "$post/cover.jpg")
            File(root, "clip.mp4").copyTo(File(post, "clip.mp4"))
            server = Host.serve(root)
            File(post, "post.html").writeText(
                "<html><head><title>post</title><meta property=\"og:image\" " +
                    "content=\"$base/instagram.com/p/cover.jpg\"></head>" +
                    "<body><video src=\"clip.mp4\"></video></body></html>"
            )
        }

        @AfterClass @JvmStatic
        fun stop() = server.stop(0)
    }

    private val app = Host.app()

    private fun MainActivity.status() = requireViewById<TextView>(R.id.status)

    private fun download(text: String, audio: Boolean = false): String {
        val activity = Host.launchReady()
        activity.requireViewById<EditText>(R.id.urlInput).setText(text)
        activity.requireViewById<CheckBox>(R.id.audioCheck).isChecked = audio
        activity.requireViewById<TextView>(R.id.downloadBtn).performClick()
        Host.runStartedService(app)
        return activity.status().text.toString()
    }

    private fun saved() = shadowOf(app.contentResolver).insertStatements

    @Test
    fun job1_pastedLinkIsDownloadedIntoTheGallery() {
        assertEquals("Kaydedildi:\nMovies/Reels/clip.clip.mp4", download("bak: $base/clip.mp4 !"))
        val insert = saved().single()
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("clip.clip.mp4", insert.contentValues.getAsString(DISPLAY_NAME))
        assertEquals("video/mp4", insert.contentValues.getAsString(MIME_TYPE))
        assertEquals("Tamamlandi ✓ (1)", Host.notificationText(app))
    }

    @Test
    fun job1_textWithoutLinkOnlyWarns() {
        val activity = Host.launchReady()
        activity.requireViewById<EditText>(R.id.urlInput).setText("link yok")
        activity.requireViewById<TextView>(R.id.downloadBtn).performClick()
        assertEquals("Gecerli bir link yapistir", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun job2_audioOnlySavesAnMp3() {
        download("$base/clip.mp4", audio = true)
        val insert = saved().single()
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("audio/mpeg", insert.contentValues.getAsString(MIME_TYPE))
    }

    @Test
    fun job3_instagramPostPassesCookiesAndKeepsItsCover() {
        CookieStore.save(app, "sessionid=s1; csrftoken=t1")
        assertEquals("2 dosya galeriye kaydedildi", download("$base/instagram.com/p/post.html"))
        assertEquals(
            listOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI),
            saved().map { it.uri }
        )
        // yt-dlp writes the cookie file it was given back on exit
        assertTrue(CookieStore.file(app).readText().contains("yt-dlp"))
    }

    @Test
    fun job6_engineStartsAtLaunchAndItsUpdateFailsOffline() {
        val activity = Host.launchReady()
        assertEquals("yt-dlp: gömülü sürüm", activity.status().text.toString())
        shadowOf(activity).clickMenuItem(R.id.action_update)
        Host.idleUntil { activity.status().text.startsWith("Güncelleme hatası: ") }
    }

    @Test
    fun linkWithoutFileEndsInErrorAndRemovesTheJobFolder() {
        assertTrue(download("$base/yok.mp4").startsWith("Hata: "))
        assertTrue(Host.notificationText(app)!!.startsWith("Hata: "))
        assertEquals(emptyList<String>(), app.cacheDir.list()!!.filter { it.startsWith("dl_") })
    }
}
