package com.lorronex.reels

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.nio.file.Files
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// Job 7: the release feed and the APK come from a local server; the feed setting points at it.
@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    companion object {
        private val requests = mutableListOf<String>()
        private lateinit var server: HttpServer

        @BeforeClass @JvmStatic
        fun serve() {
            val root = Files.createTempDirectory("feed").toFile()
            server = Host.serve(root, requests)
            val base = "http://127.0.0.1:${server.address.port}"
            fun feed(name: String, code: Int, apk: String) = File(root, name).writeText(
                """{"versionCode": $code, "versionName": "1.6", "apkUrl": "$base/$apk", "notes": "Hızlandı"}"""
            )
            feed("newer.json", 7, "app.apk")
            feed("same.json", 6, "app.apk")
            feed("lost.json", 7, "none.apk")
            File(root, "app.apk").writeBytes(ByteArray(200_000) { it.toByte() })
        }

        @AfterClass @JvmStatic
        fun stop() = server.stop(0)
    }

    // The user has allowed notifications, so the only activities started are the update's.
    private val app = Host.app().also { shadowOf(it).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }

    private fun feed(name: String) {
        UpdateManager.feedUrl = "http://127.0.0.1:${server.address.port}/$name"
    }

    private fun newDialog(old: Dialog?): AlertDialog {
        Host.idleUntil { ShadowDialog.getLatestDialog().let { it != null && it !== old } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun MainActivity.checkFromMenu() = shadowOf(this).clickMenuItem(R.id.action_check_update)

    @Test
    fun job7_newerVersionIsDownloadedAndHandedToTheInstaller() {
        feed("")
        val activity = Host.launchReady()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        feed("newer.json")
        activity.checkFromMenu()
        val dialog = newDialog(null)
        assertEquals("Yeni sürüm: 1.6", dialog.requireViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
        assertEquals("Hızlandı", dialog.requireViewById<TextView>(android.R.id.message).text)
        // A video download still runs while the app updates.
        DownloadState.flow.value = DownloadState.Status(true, 0.5f, "Indiriliyor %50")
        shadowOf(Looper.getMainLooper()).idle()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val status = activity.requireViewById<TextView>(R.id.status)
        Host.idleUntil { status.text.toString() == "Kuruluma hazır" }
        assertFalse(activity.requireViewById<Button>(R.id.downloadBtn).isEnabled)
        DownloadState.flow.value = DownloadState.Status(false, 1f, "")
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("com.lorronex.reels.fileprovider", install.data!!.authority)
    }

    @Test
    fun menuSaysWhenNothingIsNewerOrTheFeedIsUnreadable() {
        feed("same.json")
        val activity = Host.launch().get()
        activity.checkFromMenu()
        Host.idleUntil { ShadowToast.getTextOfLatestToast() == "En güncel sürümdesin (v1.5)" }
        feed("missing.json")
        activity.checkFromMenu()
        Host.idleUntil { ShadowToast.getTextOfLatestToast() == "Güncelleme bilgisi alınamadı" }
    }

    @Test
    fun updateNeedsInstallPermissionAndAnApk() {
        feed("newer.json")
        val activity = Host.launchReady()
        val quiet = newDialog(null)
        quiet.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        assertFalse("/app.apk" in requests)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        feed("lost.json")
        activity.checkFromMenu()
        newDialog(quiet).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val status = activity.requireViewById<TextView>(R.id.status)
        Host.idleUntil { status.text.toString() == "Güncelleme indirilemedi" }
    }
}
