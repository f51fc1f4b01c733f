package com.fenrorex.tsinghua

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The README's example: Robolectric plays the host app and runs the library through TsinghuaTest.
 * mvn -q test -Dtest=TsinghuaExample -Dstorage=DIR -Daudio=FILE -Dlang=3
 * storage holds .models/<cn|en|jp>/v1.0 and the licence; audio is raw 16 kHz mono 16-bit PCM.
 * Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
class TsinghuaExample {

    @Test
    fun run() {
        ShadowLog.stream = System.out
        ShadowEnvironment.setExternalStorageDirectory(File(System.getProperty("storage")).absoluteFile.toPath())
        val source = PcmSource(File(System.getProperty("audio")).readBytes())
        ShadowAudioRecord.setSourceProvider { source }
        val context = RuntimeEnvironment.getApplication()

        val outcomes = CountDownLatch(3)
        TsinghuaEngine.mCallback = object : InitCallback {
            override fun onInitCompleted(langId: Int) {
                println("engine $langId ready")
                outcomes.countDown()
            }

            override fun onError(langId: Int, errorCode: Int) {
                println("engine $langId error $errorCode")
                outcomes.countDown()
            }
        }
        TsinghuaEngine.initEngine(context)
        outcomes.await(30, TimeUnit.SECONDS)

        val driver = TsinghuaTest(context)
        when (System.getProperty("lang", "3")) {
            "0" -> driver.startCN()
            "18" -> driver.startJP()
            else -> driver.startEN()
        }
        source.usedUp.await()
        driver.stop()

        // The result comes one second after the recorder stops.
        waitFor(5_000) { ShadowLog.getLogs().any { it.msg.startsWith("recognizer result") } }
        ShadowAudioRecord.clearSource()
    }
}
