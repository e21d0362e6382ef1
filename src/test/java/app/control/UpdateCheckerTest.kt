/*
 * Serves update JSON from a local HttpServer on a free port and checks both outcomes of the
 * version comparison. The first checker runs through start and is polled. The second calls
 * checkUpdate directly after the served version drops to 1, so its offer must stay null.
 */
package app.control

import android.app.Application
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateCheckerTest {
    @Test
    fun offersOnlyVersionAboveTheManifests() {
        // The handler reads this on each request, so changing it changes the next response.
        var offered = 2
        // Port 0 picks a free port. The request path does not matter, since the context is the
        // root.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") {
            val body = """{"versionCode":$offered,"url":"http://127.0.0.1/app.apk"}""".toByteArray()
            it.sendResponseHeaders(200, body.size.toLong())
            it.responseBody.use { out -> out.write(body) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/update.json"
            val checker = UpdateChecker(RuntimeEnvironment.getApplication(), url)
            checker.start()
            // Polls up to 50 times at 100 ms, 5 s in all, for the background check.
            repeat(50) { if (checker.offer == null) Thread.sleep(100) }
            assertEquals("http://127.0.0.1/app.apk", checker.offer!!.getString("url"))

            offered = 1
            val current = UpdateChecker(RuntimeEnvironment.getApplication(), url)
            current.checkUpdate()
            assertNull(current.offer)
        } finally {
            server.stop(0)
        }
    }
}
