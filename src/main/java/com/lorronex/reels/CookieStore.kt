package com.lorronex.reels

import android.content.Context
import java.io.File

//  Instagram çerezleri: yt-dlp'nin --cookies ile okuduğu Netscape çerez dosyası biçiminde.
object CookieStore {

    private const val DOMAIN = ".instagram.com"
    private const val YEAR_SECONDS = 365L * 24 * 60 * 60

    fun file(context: Context): File = File(context.filesDir, "instagram_cookies.txt")

    fun hasCookies(context: Context): Boolean = file(context).let { it.isFile && it.length() > 0 }

    /** WebView'in "ad=deger; ad2=deger2" biçimindeki çerezlerini dosyaya yazar. */
    fun save(context: Context, cookies: String) {
        val expires = System.currentTimeMillis() / 1000 + YEAR_SECONDS
        val lines = cookies.split(';').mapNotNull { part ->
            val eq = part.indexOf('=')
            if (eq <= 0) return@mapNotNull null
            val name = part.substring(0, eq).trim()
            val value = part.substring(eq + 1).trim()
            listOf(DOMAIN, "TRUE", "/", "TRUE", expires, name, value).joinToString("\t")
        }
        file(context).writeText("# Netscape HTTP Cookie File\n" + lines.joinToString("") { it + "\n" })
    }
}
