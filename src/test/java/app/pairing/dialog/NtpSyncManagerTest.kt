/*
 * Plays a one-shot NTP server on a loopback UDP socket. It reads the manager's first request,
 * replies with timestamps 5 s ahead of the local clock, and expects offset to settle near 5000 ms.
 * The 200 ms tolerance absorbs the time between request and reply.
 */
package app.pairing.dialog

import android.app.Application
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.apache.commons.net.ntp.NtpV3Impl
import org.apache.commons.net.ntp.NtpV3Packet
import org.apache.commons.net.ntp.TimeStamp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NtpSyncManagerTest {
    @Test
    fun keepsOffsetOfServerClock() {
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { server ->
            val manager = NtpSyncManager("127.0.0.1", server.localPort)
            manager.start()
            // A server whose clock runs 5 s ahead of this one.
            val packet = DatagramPacket(ByteArray(48), 48)
            server.receive(packet)
            val request = NtpV3Impl().apply { datagramPacket = packet }
            val now = TimeStamp.getNtpTime(System.currentTimeMillis() + 5000)
            val reply = NtpV3Impl().apply {
                mode = NtpV3Packet.MODE_SERVER
                version = 3
                stratum = 1
                // Echoing the request's transmit time as the originate time lets the client match
                // the reply to its request and compute the round trip.
                originateTimeStamp = request.transmitTimeStamp
                receiveTimeStamp = now
                setTransmitTime(now)
            }
            // Replies to the address the request came from.
            server.send(reply.datagramPacket.apply { socketAddress = packet.socketAddress })
            // Polls up to 5 s, because offset stays 0 until a reply has been processed.
            repeat(50) { if (manager.offset == 0L) Thread.sleep(100) }
            assertEquals(5000.0, manager.offset.toDouble(), 200.0)
        }
    }
}
