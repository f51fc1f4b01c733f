// Stand-in for the maker's unpublished utilities: volume, file copy and md5, as the library calls them.
package com.fenrorex.universal.utils

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlin.math.log10

object Utils {
    /** Loudness in dB of little-endian 16-bit samples: 10 * log10 of their mean square, 0 for silence. */
    fun volumeMeasure(audio: ByteArray): Int {
        val samples = audio.size / 2
        if (samples == 0) return 0
        var sum = 0.0
        for (i in 0 until samples) {
            val sample = (audio[2 * i].toInt() and 0xff) or (audio[2 * i + 1].toInt() shl 8)
            sum += sample.toDouble() * sample
        }
        val mean = sum / samples
        return if (mean > 1) (10 * log10(mean)).toInt() else 0
    }
}

object FileUtils {
    fun fileCopy(source: File, target: File): Boolean {
        return try {
            source.copyTo(target, overwrite = true)
            true
        } catch (e: IOException) {
            false
        }
    }
}

object MD5 {
    fun md5(file: File): String =
        MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
}
