/*
 * Opens a server socket on port 8888, retrying the bind every 10 seconds while the scope is
 * active. Closing is tied to completion of the scope's Job, and if the scope ends before any bind
 * succeeds a CancellationException is thrown.
 */
package app.control

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.SocketAddress
import java.util.concurrent.CancellationException

class ServerBindTask(private val scope: CoroutineScope){
    suspend fun run(): ServerSocket {
        val serverSocket = ServerSocket()
        (scope.coroutineContext[Job]
            ?: error("Current context doesn't contain Job in it: ${scope.coroutineContext}"))
            .invokeOnCompletion {
                serverSocket.close()
            }
        val addr: SocketAddress = InetSocketAddress(8888)
        while (scope.isActive) {
            try {
                // Set before bind, where it takes effect, so a restart can rebind a port left in
                // TIME_WAIT.
                serverSocket.reuseAddress = true
                serverSocket.bind(addr)
                return serverSocket
            } catch (e: IOException) {
                Log.e("Control4Tcp", "createServerSocket failed: $e, retry 10s.")
                delay(10000)
            }
        }
        throw CancellationException()
    }
}
