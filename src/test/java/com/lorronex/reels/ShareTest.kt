package com.lorronex.reels

import android.Manifest
import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Jobs 4 and 8: a link shared from another app, and the notification permission at launch.
@RunWith(RobolectricTestRunner::class)
class ShareTest {

    private val app = Host.app()

    private fun share(text: String) = Intent(app, MainActivity::class.java)
        .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    @Test
    fun job4_sharedTextLeavesJustTheLinkInTheField() {
        val controller = Host.launch(share("Şuna bak (https://example.com/v/1)."))
        val field = controller.get().requireViewById<TextView>(R.id.urlInput)
        assertEquals("https://example.com/v/1", field.text.toString())
        controller.newIntent(share("yeni: http://example.com/v/2 iyi"))
        assertEquals("http://example.com/v/2", field.text.toString())
        controller.newIntent(share("link yok"))
        assertEquals("http://example.com/v/2", field.text.toString())
    }

    @Test
    fun job8_launchAsksForNotifications() {
        val activity = Host.launch().get()
        assertArrayEquals(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
    }
}
