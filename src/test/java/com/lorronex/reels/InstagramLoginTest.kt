package com.lorronex.reels

import android.Manifest
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Job 5: Robolectric's WebView and CookieManager stand in for the browser; no page loads, so the
// test sets the cookies as the site would and lets the client see the page finish.
@RunWith(RobolectricTestRunner::class)
class InstagramLoginTest {

    @Test
    fun job5_loginKeepsTheSessionCookiesForTheEngine() {
        val app = Host.app().also { shadowOf(it).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }
        val main = Host.launch().get()
        shadowOf(main).clickMenuItem(R.id.action_ig_login)
        val login = Robolectric.buildActivity(
            InstagramLoginActivity::class.java, shadowOf(main).nextStartedActivity
        ).setup().get()
        val web = login.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals(InstagramLoginActivity.LOGIN_URL, shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        val cookies = CookieManager.getInstance()

        cookies.setCookie("https://www.instagram.com", "csrftoken=t1")
        client.onPageFinished(web, InstagramLoginActivity.LOGIN_URL)
        assertFalse(login.isFinishing)
        assertFalse(CookieStore.hasCookies(app))

        cookies.setCookie("https://www.instagram.com", "sessionid=s1")
        client.onPageFinished(web, "https://www.instagram.com/")
        assertTrue(login.isFinishing)
        val lines = CookieStore.file(app).readLines()
        assertEquals("# Netscape HTTP Cookie File", lines[0])
        val session = lines.map { it.split('\t') }.single { it.size == 7 && it[5] == "sessionid" }
        assertEquals(listOf(".instagram.com", "TRUE", "/", "TRUE"), session.take(4))
        assertEquals("s1", session[6])
    }
}
