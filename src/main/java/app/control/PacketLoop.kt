/*
 * Runs one direction of a client socket connection until the given scope is no longer active or an
 * exception ends the loop. Mode 0 reads packets from the socket input and hands each to the
 * connection, and any other mode writes queued packets to the socket output. Each loop opens its
 * stream with use, so leaving the loop closes that stream. Errors are logged and not rethrown.
 */
package app.control

import android.util.Log
import java.io.DataInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal class PacketLoop(
    private val connection: ClientConnection,
    private val mode: Int
) {
    suspend fun run(scope: CoroutineScope) {
        when (mode) {
            0 -> readLoop(scope)
            else -> sendLoop(scope)
        }
    }

    private suspend fun readLoop(scope: CoroutineScope) {
        val input = DataInputStream(connection.socket.getInputStream())
        // One 65535-byte buffer is reused for every read.
        val buffer = ByteArray(65535)

        // The state is set before the first read, so incoming packets are handled as waiting for
        // authentication.
        connection.setState(ConnectionState.WAITING_AUTH)

        input.use { stream ->
            try {
                while (scope.isActive) {
                    // A null result skips to the next iteration without handling anything.
                    val (sequence, packet) = connection.readPacket(stream, buffer) ?: continue

                    Log.d("Control4Tcp", "read packet: $packet")
                    connection.handlePacket(packet)
                }
            } catch (error: Exception) {
                Log.e("Control4Tcp", "read error: ${error.message}", error)
            }
        }
    }

    private suspend fun sendLoop(scope: CoroutineScope) {
        val buffer = ByteArray(65535)
        val output = connection.socket.getOutputStream()

        output.use { stream ->
            try {
                while (scope.isActive) {
                    // Suspends until a packet is queued, so an idle sender does no work.
                    val packet = connection.packetQueue.receive()
                    val bytesWritten = connection.writePacket(stream, packet, buffer)
                    Log.d("Control4Tcp", "sent packet: $packet, size: $bytesWritten")
                }
            } catch (error: Exception) {
                Log.e("Control4Tcp", "sender error: ${error.message}", error)
            }
        }
    }
}
