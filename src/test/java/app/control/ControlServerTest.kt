/*
 * Exercises the live control server over real sockets: pairing a key, authenticating with it,
 * rejecting an unknown key and dropping a silent client. The helpers write and read the
 * 8-byte-header frame format. Each reply's sequence number is checked against the count of replies
 * sent so far on that socket.
 */
package app.control

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Socket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Runs against the server that Control4App starts on 8888. */
@RunWith(RobolectricTestRunner::class)
class ControlServerTest {
    private fun connect(): Socket {
        // Retries 50 times at 200 ms, about 10 s, while the app opens its listener.
        repeat(50) {
            try {
                return Socket("127.0.0.1", 8888).apply { soTimeout = 15_000 }
            } catch (e: IOException) {
                Thread.sleep(200)
            }
        }
        error("nothing listens on 8888")
    }

    private fun Socket.send(json: String) = DataOutputStream(getOutputStream()).run {
        val body = json.toByteArray()
        writeInt(body.size)
        // handlePacket takes only the JSON and never sees the sequence, so 1 suffices on every
        // frame.
        writeInt(1)
        write(body)
    }

    private fun Socket.receive(sequence: Int): JSONObject = DataInputStream(getInputStream()).run {
        val body = ByteArray(readInt())
        assertEquals(sequence, readInt())
        readFully(body)
        JSONObject(String(body))
    }

    private fun Socket.ask(json: String, sequence: Int) = send(json).let { receive(sequence).getString("type") }

    @Test
    fun pairsAuthenticatesAndTimesOut() {
        connect().use {
            // Malformed JSON gets no reply, so the next reply still carries sequence 1.
            it.send("not json")
            assertEquals("pair_confirm", it.ask("""{"type":"pair","key":"K1","extra":"tv"}""", 1))
            assertEquals("auth_ok", it.ask("""{"type":"pair_confirm"}""", 2))
        }
        // A fresh TcpClient reads the same preferences, which shows the paired key was saved.
        assertEquals(listOf("K1"), loadAuthKeys(TcpClient(RuntimeEnvironment.getApplication())).map { it.key })

        connect().use { client ->
            assertEquals("auth_fail", client.ask("""{"type":"auth","key":"K2"}""", 1))
            assertEquals("auth_ok", client.ask("""{"type":"auth","key":"K1"}""", 2))
            // A connection that sends nothing must get an error with code 1001 as its first frame,
            // and then see the socket closed, where read returns -1.
            connect().use { silent ->
                val error = silent.receive(1)
                assertEquals(1001, error.getInt("code"))
                assertEquals(-1, silent.getInputStream().read())
            }
            // Authenticated, the client outlives the authentication timeout.
            assertEquals("heartbeat", client.ask("""{"type":"heartbeat"}""", 3))
        }
    }
}
