/*
 * Checks that the TsinghuaTest driver, given a built English engine (language 3, pack folder en),
 * records from the shadowed AudioRecord and, after stop, logs the engine's result. Storage points
 * at the shared test folder before each test, and the audio source is cleared after it.
 */
package com.fenrorex.tsinghua

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.TimeUnit

/** The driver TsinghuaTest, as the README's example runs it. */
@RunWith(RobolectricTestRunner::class)
class TsinghuaDriverTest {

    @Before
    fun setUp() = TestStorage.use()

    @After
    fun tearDown() = ShadowAudioRecord.clearSource()

    @Test
    fun startEnThenStopLogsTheEnginesResult() {
        TestStorage.readyEngine(3, "en")
        // Four silent packets of 3200 zero bytes, played in about 400 ms at 32 bytes a
        // millisecond.
        val source = PcmSource(ByteArray(4 * 3200))
        ShadowAudioRecord.setSourceProvider { source }
        val driver = TsinghuaTest(RuntimeEnvironment.getApplication())

        driver.startEN()
        assertTrue(source.usedUp.await(5, TimeUnit.SECONDS))
        driver.stop()

        // The result is logged on another thread after stop, so the log is polled rather than read
        // once.
        assertTrue(waitFor { ShadowLog.getLogs().any { it.msg.startsWith("recognizer result : ") } })
        val logged = ShadowLog.getLogs().first { it.msg.startsWith("recognizer result : ") }.msg
        assertTrue(logged, Regex("text=Heard \\d+ packets, \\d+ bytes, sessionId=1,").containsMatchIn(logged))
    }
}
