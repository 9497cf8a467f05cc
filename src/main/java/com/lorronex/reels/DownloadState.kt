package com.lorronex.reels

import kotlinx.coroutines.flow.MutableStateFlow

//  İndirme durumu: DownloadService yazar, MainActivity okur.
object DownloadState {

    data class Status(val running: Boolean, val progress: Float, val message: String)

    val flow = MutableStateFlow(Status(false, 0f, ""))
}
