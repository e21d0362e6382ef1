/*
 * Drives one control-server socket through a small state machine. A client starts in WAITING_AUTH
 * and reaches AUTHENTICATED in one of two ways: it sends a key already in the owner's entries, or
 * it pairs a new key with pair followed by pair_confirm. handlePacket replies only by queueing
 * small JSON objects on packetQueue, and writePacket frames each one with a rising sequence
 * number. Each state change cancels the previous state timer and starts a new watcher on the
 * shared timers scope. close tears down the timers, the queue, the socket and the owner's session
 * entry together.
 */
package app.control

import app.control.ConnectionState.AUTHENTICATED
import app.control.ConnectionState.WAITING_PAIR_CONFIRM
import java.io.DataInputStream
import java.io.OutputStream
import java.net.Socket
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

enum class ConnectionState(val timeoutMillis: Long) {
    WAITING_AUTH(10_000),
    WAITING_PAIR_CONFIRM(30_000),
    // No state timer: the heartbeat timer covers an authenticated connection.
    AUTHENTICATED(0)
}

/**
 * One client of the control server. Frames are a 4-byte length, a 4-byte sequence number and
 * that many bytes of UTF-8 JSON.
 */
class ClientConnection(val socket: Socket, private val owner: TcpClient) {
    /**
     * Unlimited, so trySend from handlePacket and fail never suspends or drops a reply while the
     * queue is open.
     */
    val packetQueue = Channel<JSONObject>(Channel.UNLIMITED)

    /**
     * Volatile so that a write from setState is seen at once by code running on other threads.
     */
    @Volatile
    var state = ConnectionState.WAITING_AUTH
        private set

    private val timers = CoroutineScope(Dispatchers.Default)
    private var stateTimer: Job? = null
    private var heartbeatTimer: Job? = null
    /**
     * Counts outgoing frames. writePacket pre-increments it, so the first reply on a socket
     * carries 1.
     */
    private var sequence = 0
    private var pairKey = ""
    private var pairExtra = ""

    /**
     * Runs the read side under TimeoutWatcher with mode 3; whenever that returns, the whole
     * connection is closed.
     */
    suspend fun readLoop() {
        TimeoutWatcher(3, this).run(timers)
        close()
    }

    suspend fun writeLoop() {
        TimeoutWatcher(2, this).run(timers)
        close()
    }

    /**
     * Cancels only the state timer. Entering AUTHENTICATED starts the heartbeat timer instead, and
     * any other state gets a fresh watcher with mode 1, so time spent in the previous state does
     * not carry over.
     */
    fun setState(newState: ConnectionState) {
        state = newState
        stateTimer?.cancel()
        if (newState == AUTHENTICATED) restartHeartbeat() else stateTimer = watch(1)
    }

    private fun restartHeartbeat() {
        heartbeatTimer?.cancel()
        heartbeatTimer = watch(0)
    }

    /**
     * Launched on timers, so close cancels every watcher at once.
     */
    private fun watch(mode: Int) = timers.launch { TimeoutWatcher(mode, this@ClientConnection).run(this) }

    /**
     * Reads the length, then the sequence, then exactly length bytes into buffer. Malformed JSON
     * gives null, while a closed stream ends in an exception from readInt or readFully. For
     * example, 00 00 00 02, 00 00 00 01 and then "{}" yields (1, {}).
     */
    fun readPacket(input: DataInputStream, buffer: ByteArray): Pair<Int, JSONObject>? {
        val length = input.readInt()
        val sequence = input.readInt()
        input.readFully(buffer, 0, length)
        return try {
            sequence to JSONObject(String(buffer, 0, length, Charsets.UTF_8))
        } catch (e: JSONException) {
            null
        }
    }

    fun writePacket(output: OutputStream, packet: JSONObject, buffer: ByteArray): Int {
        val body = packet.toString().toByteArray(Charsets.UTF_8)
        // A frame is 8 header bytes plus the body: a 2-byte body "{}" gives size 10, written from
        // buffer in one call.
        val size = ByteBuffer.wrap(buffer).putInt(body.size).putInt(++sequence).put(body).position()
        output.write(buffer, 0, size)
        output.flush()
        return size
    }

    /**
     * Unknown or missing types are ignored. pair_confirm and heartbeat are also ignored unless the
     * state matches, so a heartbeat before authentication gets no reply.
     */
    suspend fun handlePacket(packet: JSONObject) {
        when (packet.optString("type")) {
            "auth" -> if (owner.entries.any { it.key == packet.optString("key") }) {
                setState(AUTHENTICATED)
                send("auth_ok")
            } else {
                send("auth_fail")
            }
            "pair" -> {
                // Held until pair_confirm arrives; a second pair overwrites them.
                pairKey = packet.optString("key")
                pairExtra = packet.optString("extra")
                setState(WAITING_PAIR_CONFIRM)
                send("pair_confirm")
            }
            "pair_confirm" -> if (state == WAITING_PAIR_CONFIRM) {
                // Runs before the state changes, so auth_ok is queued only after the task returns.
                ServerSessionTask(owner, pairKey, pairExtra).run()
                setState(AUTHENTICATED)
                send("auth_ok")
            }
            "heartbeat" -> if (state == AUTHENTICATED) {
                restartHeartbeat()
                send("heartbeat")
            }
        }
    }

    private fun send(type: String) = packetQueue.trySend(JSONObject().put("type", type))

    /** Queues the error, then ends the queue: the sender writes it and the connection closes. */
    fun fail(code: Int, message: String) {
        packetQueue.trySend(JSONObject().put("type", "error").put("code", code).put("message", message))
        packetQueue.close()
    }

    /**
     * readLoop and writeLoop both end here, so this can run more than once for the same
     * connection.
     */
    fun close() {
        timers.cancel()
        packetQueue.close()
        socket.close()
        owner.sessions.remove(this)
    }
}
