package unnamed

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import com.sylvox.control4.Control4App
import java.io.IOException
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SsdpDevice(
    context: Control4App
) {

    private val rootDeviceType: String = "upnp:rootdevice"
    private val friendlyName: String = "Living Room Android TV"
    private val manufacturer: String = "My Company"
    private val serverName: String = "SsdpApp/1.0"
    private val deviceUuid: String = "f1c6f3d7-4a2e-49b1-a0a3-3a1d87f1a3a9"

    private var advertiseJob: Job? = null
    private var listenerJob: SsdpListener? = null
    private var socket: MulticastSocket? = null

    /**
     * Must be assigned before any reply or announcement is built, otherwise reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var locationUrl: String

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    // Multicast lock to allow receiving multicast on Android devices
    private val multicastLock: WifiManager.MulticastLock =
        (context.getSystemService(Context.WIFI_SERVICE) as WifiManager)
            .createMulticastLock("ssdp-device-lock").apply { setReferenceCounted(true) }

    fun start() {
        // The first IPv4 address of an interface that is up, loopback last.
        val address = NetworkInterface.getNetworkInterfaces().asSequence()
            .filter { it.isUp }
            .flatMap { it.inetAddresses.asSequence() }
            .filterIsInstance<Inet4Address>()
            .sortedBy { it.isLoopbackAddress }
            .first()
        locationUrl = "http://${address.hostAddress}:8888/"
        multicastLock.acquire()
        val socket = MulticastSocket(1900).apply { joinGroup(InetAddress.getByName("239.255.255.250")) }
        this.socket = socket
        listenerJob = SsdpListener(socket).apply { start() }
        Log.i("SsdpDevice", "SSDP device started, location $locationUrl")
        advertiseJob = scope.launch {
            while (isActive) {
                sendAliveNotifications()
                delay(600_000)
            }
        }
    }

    /**
     * Receives each datagram on the socket and hands it to handleSearchRequest until the socket
     * closes.
     */
    private inner class SsdpListener(private val socket: MulticastSocket) : Thread("ssdp-listener") {
        override fun run() {
            val packet = DatagramPacket(ByteArray(8192), 8192)
            while (!socket.isClosed) {
                try {
                    socket.receive(packet)
                    handleSearchRequest(packet)
                } catch (e: IOException) {
                    Log.d("SsdpDevice", "listener: $e")
                }
            }
        }
    }

    /**
     * Handles incoming M-SEARCH requests.
     */
    private fun handleSearchRequest(packet: DatagramPacket) {
        // Only the first packet.length bytes are read, so bytes left in the buffer from an
        // earlier, longer packet are ignored.
        val request = String(packet.data, 0, packet.length)
        if (!request.startsWith("M-SEARCH * HTTP/1.1")) return

        Log.d("SsdpDevice", "Received M-SEARCH from ${packet.address.hostAddress}: $request")

        // Parse the ST (Search Target) header.
        // It must respond to "ssdp:all", "upnp:rootdevice", or OUR specific URN.
        val stHeader = request.lines()
            .firstOrNull { it.uppercase().startsWith("ST") }
            ?.substringAfter(":")
            ?.trim()

        // A search without an ST header gets no reply.
        if (stHeader == null) return

        // Check if the search target matches any of our services
        val stResponse = when (stHeader) {
            // It's asking for everything, respond with our root device type
            "ssdp:all" -> rootDeviceType

            // It's asking for OUR root device specifically
            rootDeviceType -> rootDeviceType

            // It's asking for the standard root device type
            "upnp:rootdevice" -> "upnp:rootdevice"

            // It's asking for a service we don't advertise
            else -> null // Do not respond if ST doesn't match
        }

        if (stResponse != null) {
            // Lines are joined with CRLF because SSDP uses HTTP-style headers over UDP, and the
            // blank last line ends the header block. The 1800-second max-age means clients drop
            // this device after 30 minutes unless it is announced again.
            val response = buildString {
                append("""
                HTTP/1.1 200 OK
                CACHE-CONTROL: max-age=1800
                ST: $stResponse
                USN: uuid:$deviceUuid::$rootDeviceType
                LOCATION: $locationUrl
                SERVER: ${Build.MANUFACTURER}/${Build.MODEL} UPnP/1.1 $serverName
                EXT:
                
            """.trimIndent())
            }.replace("\n", "\r\n")

            // Use packet's source IP and port as the destination for the unicast response
            val destination = packet.address.hostAddress + ":" + packet.port

            Log.i("SsdpDevice", "Search target matched! Responding for ST: $stResponse\n" + destination + "\n" + response)

            val data = response.toByteArray()
            val out = DatagramPacket(
                data, data.size,
                packet.address, // Respond directly to the client
                packet.port
            )
            // With no open socket the reply is silently dropped.
            socket?.send(out)
        }
    }

    /**
     * Sends UPnP ssdp:alive advertisements.
     */
    private fun sendAliveNotifications() {
        Log.d("SsdpDevice", "Sending ssdp:alive notifications...")
        val message = """
            NOTIFY * HTTP/1.1
            HOST: 239.255.255.250:1900
            CACHE-CONTROL: max-age=1800
            LOCATION: $locationUrl
            NT: $rootDeviceType
            NTS: ssdp:alive
            SERVER: ${Build.MANUFACTURER}/${Build.MODEL} UPnP/1.1 $serverName
            USN: uuid:$deviceUuid::$rootDeviceType
            
        """.trimIndent().replace("\n", "\r\n")

        // A send failure is logged and not rethrown, so a failed announcement does not stop the
        // caller.
        try {
            val data = message.toByteArray()
            val packet = DatagramPacket(
                data, data.size,
                InetAddress.getByName("239.255.255.250"), 1900
            )
            // Send a few times
            repeat(3) { socket?.send(packet) }
        } catch (e: Exception) {
            Log.e("SsdpDevice", "Failed to send notification", e)
        }
    }
}
