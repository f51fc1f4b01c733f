/*
 * Checks when KeyManager asks the licence server for a key, using a MockWebServer that answers
 * every request with code 4003. setUp points the universal.server property, which HttpModel uses
 * in place of its base URL, at the mock, and tearDown restores the earlier value. The first check
 * sends an empty md5 while no key file exists. Once a key file exists, the md5 of its contents is
 * sent. A connectivity broadcast starts one more check.
 */
package com.fenrorex.tsinghua.key

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.fenrorex.tsinghua.waitFor
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** The licence server here always refuses: no test is granted a key. */
@RunWith(RobolectricTestRunner::class)
class KeyManagerTest {

    private val server = MockWebServer()
    /**
     * Read when the test object is built, so tearDown can restore or clear it.
     */
    private val previousServer = System.getProperty("universal.server")

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("{\"code\":4003}")
        }
        server.start()
        System.setProperty("universal.server", server.url("/").toString())
    }

    @After
    fun tearDown() {
        if (previousServer == null) System.clearProperty("universal.server")
        else System.setProperty("universal.server", previousServer)
        server.shutdown()
    }

    @Test
    fun checksAgainAfterARefusalAndAfterAReconnect() {
        val key = File(Files.createTempDirectory("key").toFile(), "lic")
        // A fresh temporary folder, so the key file does not exist yet.
        val manager = KeyManager(key.path)

        manager.checkUpdate()
        val first = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/mono-biz-app/update/getTsinghuaLicnse", first.path)
        // The key file is absent, and its md5 is sent as an empty string.
        assertTrue(first.body.readUtf8().contains("\"md5\":\"\""))
        awaitRefusals(1)

        key.writeText("licence")
        manager.checkUpdate()
        // The hex md5 of the file's contents "licence".
        assertTrue(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8()
                .contains("\"md5\":\"05b782695ba466e53e91ee5a9cfb3456\""))
        awaitRefusals(2)

        // The intent has no EXTRA_NO_CONNECTIVITY extra, so the network stub tells its callbacks
        // that the network is connected.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Delivers the broadcast to the registered receiver.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(server.takeRequest(5, TimeUnit.SECONDS) != null)
    }

    /** KeyManager logs each refusal as it lets the next check run. */
    private fun awaitRefusals(count: Int) {
        // The logs add up over the whole test, so the count is compared with at least the refusals
        // expected so far.
        assertTrue(waitFor(5_000) { ShadowLog.getLogs().count { it.msg == "check local key config , 4003" } >= count })
    }
}
