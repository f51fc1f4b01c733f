// Stand-in for the maker's unpublished downloader: an HTTP GET into a file on a worker thread.
package com.fenrorex.universal.download

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicLong

class Downinfo(val url: String, val path: String, val callback: DownloadListener?)

interface DownloadListener {
    fun onStarted(id: Long)
    fun onProgress(id: Long, readBytes: Long, totalBytes: Long)
    fun onNext(id: Long, info: Downinfo)
    fun onStoped(id: Long)
    fun onCompleted(id: Long)
    fun onError(id: Long, e: Throwable)
}

class Download private constructor() {

    companion object {
        private val ids = AtomicLong()

        fun build(): Download = Download()
    }

    fun start(info: Downinfo) {
        val id = ids.incrementAndGet()
        Thread {
            try {
                val connection = URL(info.url).openConnection() as HttpURLConnection
                try {
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                        throw IOException("HTTP " + connection.responseCode + " for " + info.url)
                    }
                    connection.inputStream.use { input -> File(info.path).outputStream().use { input.copyTo(it) } }
                } finally {
                    connection.disconnect()
                }
                info.callback?.onCompleted(id)
            } catch (e: Exception) {
                info.callback?.onError(id, e)
            }
        }.start()
    }
}
