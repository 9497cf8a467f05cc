package com.lorronex.reels

import android.content.Context
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL

//  Motoru (yt-dlp + ffmpeg) süreç başına bir kez başlatır; her iş parçacığından çağrılabilir.
object YtdlpInit {

    private var done = false

    @Synchronized
    fun ensure(context: Context) {
        if (done) return
        YoutubeDL.getInstance().init(context)
        // MP3 çıkarma ve video+ses birleştirme ffmpeg ister
        FFmpeg.getInstance().init(context)
        done = true
    }
}
