/*
 * Runs one long-lived task chosen by mode for an owner object. Modes 0 and 1 are timers that fail
 * or close a ClientConnection after a delay. Modes 2 and 3 run the sending and reading PacketLoop
 * on the IO dispatcher, and any other mode runs the NtpSyncManager sync loop. The owner is cast
 * without a check, so an owner of the wrong type throws ClassCastException.
 */
package app.control

import app.pairing.dialog.NtpSyncManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class TimeoutWatcher(
    private val mode: Int,
    private val owner: Any
) {
    suspend fun run(scope: CoroutineScope) {
        when (mode) {
            0 -> {
                // After 60 seconds the connection always fails with code 1002 unless this
                // coroutine is cancelled first.
                delay(60_000)
                val connection = owner as ClientConnection
                connection.fail(1002, "Heartbeat timeout")
            }
            1 -> {
                val connection = owner as ClientConnection
                // The wait length comes from the state at start, but the state is read again after
                // the wait. If it reads WAITING_AUTH then, the connection fails with 1001.
                delay(connection.state.timeoutMillis)

                when (connection.state) {
                    ConnectionState.WAITING_AUTH -> {
                        connection.fail(1001, "Authentication timeout")
                    }

                    ConnectionState.WAITING_PAIR_CONFIRM -> {
                        connection.fail(1003, "Pair confirmation timeout")
                    }

                    else -> {
                        connection.close()
                    }
                }
            }
            2 -> {
                val connection = owner as ClientConnection
                // Blocking socket calls run on the IO dispatcher, and the inner scope's isActive
                // controls the loop.
                withContext(Dispatchers.IO) {
                    // Mode 1 selects sendLoop.
                    PacketLoop(connection, 1).run(this)
                }
            }
            3 -> {
                val connection = owner as ClientConnection
                withContext(Dispatchers.IO) {
                    PacketLoop(connection, 0).run(this)
                }
            }
            else -> {
                val syncManager = owner as NtpSyncManager
                syncManager.syncLoop()
            }
        }
    }
}
