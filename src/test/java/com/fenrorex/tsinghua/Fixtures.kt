package com.fenrorex.tsinghua

import com.freeneb.fnasr.AsrEngine
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch

/**
 * One external-storage folder for the whole test JVM: TsinghuaEngine fixes its root at first use
 * and keeps its engines, so each test class points the storage here before touching it.
 */
object TestStorage {
    val root: File by lazy { Files.createTempDirectory("tsinghua").toFile() }
    val models: File get() = File(root, ".models")

    fun use() = ShadowEnvironment.setExternalStorageDirectory(root.toPath())

    /** Lays out a pack of 7 entries in .models/<folder>/v1.0, with the test's own key file when [withKey]. */
    fun pack(folder: String, withKey: Boolean): File {
        val dir = File(models, "$folder/v1.0")
        dir.mkdirs()
        for (i in 1..7) File(dir, "part$i").writeText("pack")
        if (withKey) File(dir, "lic").writeText("test key")
        return dir
    }

    /** Lays out a keyed pack and waits until TsinghuaEngine has built its engine. */
    fun readyEngine(langId: Int, folder: String): AsrEngine {
        pack(folder, true)
        var engine: AsrEngine? = null
        if (!waitFor { TsinghuaEngine.getEngine(langId).also { engine = it } != null }) {
            throw AssertionError("no engine for $langId")
        }
        return engine!!
    }
}

/** Polls [condition] until it holds or [timeoutMillis] pass; returns whether it held. */
fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) return false
        Thread.sleep(20)
    }
    return true
}

/**
 * Feeds [audio] to the shadowed AudioRecord at a device's pace (16 kHz 16-bit: 32 bytes a
 * millisecond), then reads of 0 bytes; [usedUp] opens once all is read.
 */
class PcmSource(private val audio: ByteArray) : ShadowAudioRecord.AudioRecordSource {
    val usedUp = CountDownLatch(1)
    private var position = 0

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        val size = minOf(sizeInBytes, audio.size - position)
        if (size == 0) usedUp.countDown()
        Thread.sleep(size / 32L)
        System.arraycopy(audio, position, audioData, offsetInBytes, size)
        position += size
        return size
    }
}
