/*
 * Restores saved auth keys into the owner's entries, gets a bound listening socket from
 * ServerBindTask, sets owner state 3, then accepts connections while the scope is active. Each
 * socket becomes a ClientConnection added to owner.sessions, with its read and write loops
 * launched as separate coroutines in that scope.
 */
package app.control

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ServerAcceptTask(
    private val owner: TcpClient,
    private val scope: CoroutineScope
) {
    suspend fun run() {
        //加载已保存的authKey
        val keys = withContext(Dispatchers.IO) {
            loadAuthKeys(owner)
        }
        // Clearing first makes the loaded keys replace the list contents instead of being appended
        // to earlier entries.
        owner.entries.clear()
        owner.entries.addAll(keys)
        Log.d("Control4Tcp", "keys: $keys")
        val serverSocket = withContext(Dispatchers.IO) {
            ServerBindTask(scope).run()
        }
        owner.updateState(3)
        Log.d("Control4Tcp", "start accept socket on port[8888]")
        while (scope.isActive) {
            val socket = withContext(Dispatchers.IO) {
                serverSocket.accept()
            }
            val session = ClientConnection(socket, owner)
            owner.sessions.add(session)
            Log.d("Control4Tcp", "accept socket: $socket")
            // Both loops are children of scope, so accepting resumes at once and cancelling scope
            // stops every session.
            scope.launch {
                session.readLoop()
            }
            scope.launch {
                session.writeLoop()
            }
        }
    }
}
