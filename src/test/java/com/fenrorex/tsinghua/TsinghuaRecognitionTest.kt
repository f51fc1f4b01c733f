/*
 * Runs TsinghuaRecognition against the engine stub and the shadowed recorder. The shared callback
 * fills thread-safe queues that the tests poll with timeouts. The tests check that recorded audio
 * reaches the engine in pairs, that the result comes after stop, and that a new session starts
 * from zero. They also check that a missing engine is reported with the session id, and that a
 * PacketUpdate broadcast releases the engine and rebuilds it.
 */
package com.fenrorex.tsinghua

import android.content.Intent
import android.os.Looper
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.record.Recorder
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.speech.RecognizeConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TsinghuaRecognitionTest {

    /**
     * LinkedBlockingQueue is used because the library calls back on its own threads while the test
     * thread polls.
     */
    private val results = LinkedBlockingQueue<RecognitionResult>()
    private val errors = LinkedBlockingQueue<Pair<Int, Int>>()
    private val volumes = LinkedBlockingQueue<Pair<Int, Int>>()

    private val callback = object : IRecognitionCallback {
        override fun onResult(result: RecognitionResult) {
            results.add(result)
        }

        override fun onError(session: Int, code: Int) {
            errors.add(session to code)
        }

        override fun onVolume(session: Int, volume: Int) {
            volumes.add(session to volume)
        }
    }

    @Before
    fun setUp() = TestStorage.use()

    @After
    fun tearDown() = ShadowAudioRecord.clearSource()

    @Test
    fun recorderAudioGoesToTheEngineInPairsAndTheResultComesAfterStop() {
        TestStorage.readyEngine(3, "en")
        // Five packets of 3200 bytes, every 16-bit sample 1000 (60 dB); then two silent packets.
        val sources = ArrayDeque(listOf(PcmSource(ByteArray(5 * 3200) { if (it % 2 == 0) 0xE8.toByte() else 0x03 }),
                PcmSource(ByteArray(2 * 3200))))
        // The provider returns whatever source is at the head, so removing the head moves the next
        // session onto the silent source.
        ShadowAudioRecord.setSourceProvider { sources.first() }
        val english = Language().apply { setId(3) }
        val recognition = TsinghuaRecognition(RuntimeEnvironment.getApplication()).callback(callback)

        // Session 7, mode 1, English.
        recognition.startRecognition(RecognizeConfig(7, 1, english))
        assertTrue(sources.first().usedUp.await(5, TimeUnit.SECONDS))
        recognition.stopRecognition()

        // Two pairs with indexes 1 and 2, then the fifth packet with -3.
        assertEquals(RecognitionResult(english, "Heard 3 packets, 16000 bytes", 7, false, true),
                results.poll(10, TimeUnit.SECONDS))
        // The samples are 0x03E8 = 1000, so the mean square is 1,000,000 and 10 × log10 of it is
        // 60 dB. There are three volumes, as many as the three packets the engine heard: 2 × 6400
        // + 3200 = 16000 bytes.
        assertEquals(listOf(7 to 60, 7 to 60, 7 to 60), volumes.toList())
        // Stopping recognition also stops the recorder.
        assertFalse(Recorder.isRecording())

        // The next session holds nothing of the last one: one pair, then a zero byte with -2.
        sources.removeFirst()
        recognition.startRecognition(RecognizeConfig(8, 1, english))
        assertTrue(sources.first().usedUp.await(5, TimeUnit.SECONDS))
        recognition.stopRecognition()
        // 6400 + 1 = 6401 bytes. A count of 2 rather than 5 shows that index 1 reset the stub's
        // counters.
        assertEquals("Heard 2 packets, 6401 bytes", results.poll(10, TimeUnit.SECONDS)?.text)
        recognition.destroy()
    }

    @Test
    fun noEngineIsReportedWithTheSession() {
        val recognition = TsinghuaRecognition(RuntimeEnvironment.getApplication()).callback(callback)
        recognition.startRecognition(RecognizeConfig(9, 1, Language().apply { setId(7) }))
        // poll without a timeout: the error must already be queued when startRecognition returns.
        // Language 7 has no engine, and the error carries session 9.
        assertEquals(9 to 5004, errors.poll())
        // The recorder is never started when there is no engine.
        assertFalse(Recorder.isRecording())
        recognition.destroy()
    }

    @Test
    fun packetUpdateReleasesTheEngineAndBuildsItAgain() {
        val old = TestStorage.readyEngine(0, "cn")
        val context = RuntimeEnvironment.getApplication()
        val recognition = TsinghuaRecognition(context)

        // Language 0 is the cn pack laid out above.
        context.sendBroadcast(Intent("com.fenrorex.ai.local.PacketUpdate").putExtra("LanguageId", 0))
        // Runs the queued broadcast on the main looper before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle()

        // The stub's putData fails its check once the engine is released.
        assertThrows(IllegalStateException::class.java) { old.putData(ByteArray(1), 1, 1) }
        // The rebuild finishes off the test thread, so it is polled.
        assertTrue(waitFor { TsinghuaEngine.getEngine(0).let { it != null && it !== old } })

        // With the pack gone the rebuild fails, and the released engine is not handed out.
        File(TestStorage.models, "cn").deleteRecursively()
        context.sendBroadcast(Intent("com.fenrorex.ai.local.PacketUpdate").putExtra("LanguageId", 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(TsinghuaEngine.getEngine(0))
        recognition.destroy()
    }
}
