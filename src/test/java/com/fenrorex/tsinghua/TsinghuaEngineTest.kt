/*
 * Exercises TsinghuaEngine's shared state: the init callback, the per-language engines it builds
 * from packs under .models, and destroy. For Japanese (language 18), init reports 5020 with no
 * pack and 5021 with a pack but no key. Once a key sits in .models/key, init copies it into the
 * pack and reports ready. Asking for unknown language 7 gives null and reports 5012 at once.
 */
package com.fenrorex.tsinghua

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TsinghuaEngineTest {

    @Before
    fun setUp() = TestStorage.use()

    /** Japanese only: no other test lays out its pack. */
    @Test
    fun initReportsMissingPackThenMissingKeyThenCopiesTheCachedKey() {
        val outcomes = LinkedBlockingQueue<String>()
        TsinghuaEngine.mCallback = object : InitCallback {
            override fun onInitCompleted(langId: Int) {
                // initEngine also reports other languages to this callback, and those are ignored.
                if (langId == 18) outcomes.add("ready")
            }

            override fun onError(langId: Int, errorCode: Int) {
                if (langId == 18) outcomes.add("$errorCode")
            }
        }
        TsinghuaEngine.initEngine(RuntimeEnvironment.getApplication())
        // No jp pack is laid out yet.
        assertEquals("5020", outcomes.poll(5, TimeUnit.SECONDS))

        val pack = TestStorage.pack("jp", withKey = false)
        assertEquals("5021", nextOutcome(outcomes))

        // The cached key lives at .models/key/lic.
        File(TestStorage.models, "key").mkdirs()
        File(TestStorage.models, "key/lic").writeText("cached key")
        assertEquals("ready", nextOutcome(outcomes))
        assertEquals("cached key", File(pack, "lic").readText())
        assertTrue(TsinghuaEngine.isInitCompleted(18))
    }

    /** The init flag is cleared just after the callback, so an early call is ignored: try again until one runs. */
    private fun nextOutcome(outcomes: LinkedBlockingQueue<String>): String? {
        // Up to 100 tries of 50 ms each, about five seconds, before giving up with null.
        repeat(100) {
            TsinghuaEngine.initJpEngine()
            outcomes.poll(50, TimeUnit.MILLISECONDS)?.let { return it }
        }
        return null
    }

    @Test
    fun unknownLanguageIsReportedOnTheCallersThread() {
        val errors = mutableListOf<Pair<Int, Thread>>()
        TsinghuaEngine.mCallback = object : InitCallback {
            override fun onInitCompleted(langId: Int) {}

            override fun onError(langId: Int, errorCode: Int) {
                if (langId == 7) errors.add(errorCode to Thread.currentThread())
            }
        }
        // The error is reported during this call, so the list is read right after it without
        // waiting.
        assertNull(TsinghuaEngine.getEngine(7))
        assertEquals(1, errors.size)
        assertEquals(5012, errors[0].first)
        assertSame(Thread.currentThread(), errors[0].second)
    }

    @Test
    fun destroyedEnginesAreNotHandedOut() {
        val engine = TestStorage.readyEngine(3, "en")
        TsinghuaEngine.destroy()
        // assertNotSame also passes when getEngine gives null; it only rules out handing back the
        // destroyed instance.
        assertNotSame(engine, TsinghuaEngine.getEngine(3))
    }
}
