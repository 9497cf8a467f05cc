package com.lorronex.reels

import android.content.Intent
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The start (README): opens MainActivity as the launcher does, or with -Dlink=<text> as a share
// does; then taps download, runs the service the activity started and prints what is shown.
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val app = Host.app()
        val link = System.getProperty("link")
        val intent = Intent(app, MainActivity::class.java)
        if (link == null) intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
        val activity = Host.launchReady(intent)
        val status = activity.requireViewById<TextView>(R.id.status)
        println("link field: " + activity.requireViewById<TextView>(R.id.urlInput).text)
        println("status: " + status.text)
        if (link == null) return
        activity.requireViewById<TextView>(R.id.downloadBtn).performClick()
        Host.runStartedService(app)
        println("status: " + status.text)
        println("notification: " + Host.notificationText(app))
        shadowOf(app.contentResolver).insertStatements.forEach {
            println("saved: ${it.uri} ${it.contentValues}")
        }
    }
}
