/*
 * Checks SsdpDevice over real UDP. It must announce ssdp:alive on the SSDP multicast group. It
 * must answer M-SEARCH for ssdp:all or upnp:rootdevice with a 200 OK that names upnp:rootdevice, a
 * uuid USN and a LOCATION on port 8888. It must stay silent when the ST is another target or
 * missing.
 */
package unnamed

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.SocketTimeoutException
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs against the SsdpDevice that Control4App starts. */
@RunWith(RobolectricTestRunner::class)
class SsdpDeviceTest {
    companion object {
        private val groupAddress = InetAddress.getByName("239.255.255.250")
        private lateinit var group: MulticastSocket

        // Joined before the app starts, so its first announcement arrives here.
        @BeforeClass
        @JvmStatic
        fun joinGroup() {
            group = MulticastSocket(InetSocketAddress(groupAddress, 1900))
            group.joinGroup(groupAddress)
            group.soTimeout = 10_000
        }
    }

    /**
     * Returns null on timeout instead of throwing, so silence can be asserted with assertNull.
     */
    private fun DatagramSocket.receiveText(): String? = try {
        DatagramPacket(ByteArray(2048), 2048).also { receive(it) }.run { String(data, 0, length) }
    } catch (e: SocketTimeoutException) {
        null
    }

    private fun search(st: String?): String? = DatagramSocket().use {
        // A null st builds a request with no ST header at all.
        val request = "M-SEARCH * HTTP/1.1\r\nMAN: \"ssdp:discover\"\r\n" + (st?.let { "ST: $it\r\n" } ?: "") + "\r\n"
        // Waits 1.5 s; no reply within that time counts as no answer.
        it.soTimeout = 1500
        // request.length equals the byte count because the text is ASCII.
        it.send(DatagramPacket(request.toByteArray(), request.length, InetAddress.getLoopbackAddress(), 1900))
        it.receiveText()
    }

    @Test
    fun answersMatchingSearchesAndAnnounces() {
        // The group socket's 10 s timeout bounds the wait for the first announcement.
        assertTrue(group.receiveText()!!.contains("NTS: ssdp:alive"))
        for (st in listOf("ssdp:all", "upnp:rootdevice")) {
            val reply = search(st)!!
            assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\r\n") && "ST: upnp:rootdevice\r\n" in reply)
            assertTrue(reply, "USN: uuid:" in reply && Regex("LOCATION: http://[0-9.]+:8888/").containsMatchIn(reply))
        }
        assertNull(search("urn:other"))
        assertNull(search(null))
    }
}
