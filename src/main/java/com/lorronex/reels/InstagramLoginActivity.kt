package com.lorronex.reels

import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

//  Instagram giriş sayfasını WebView'de açar; oturum çerezi (sessionid) gelince
//  çerezleri CookieStore'a yazar ve kapanır.
class InstagramLoginActivity : AppCompatActivity() {

    companion object {
        const val LOGIN_URL = "https://www.instagram.com/accounts/login/"
        private const val SITE = "https://www.instagram.com"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this)
        setContentView(web)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(web, true)
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                val cookies = cookieManager.getCookie(SITE) ?: return
                val loggedIn = cookies.split(';').map { it.trim() }.any {
                    it.startsWith("sessionid=") && it.length > "sessionid=".length
                }
                if (!loggedIn) return
                CookieStore.save(this@InstagramLoginActivity, cookies)
                Toast.makeText(this@InstagramLoginActivity, "Instagram girişi kaydedildi", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
        web.loadUrl(LOGIN_URL)
    }
}
