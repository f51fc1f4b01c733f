// Plain stand-in for the offline speech engine, which is not rebuilt here: it recognises nothing
// and reports what it was fed. Index 1 starts an utterance; a negative index ends it.
package com.freeneb.fnasr

class AsrEngine(private val configPath: String) {
    private var packets = 0
    private var bytes = 0L
    private var released = false

    @Synchronized
    fun putData(data: ByteArray, length: Int, index: Int) {
        check(!released) { "engine released: $configPath" }
        if (index == 1) {
            packets = 0
            bytes = 0
        }
        packets++
        bytes += length
    }

    val result: String
        @Synchronized get() = "heard $packets packets, $bytes bytes"

    @Synchronized
    fun release() {
        released = true
    }
}
