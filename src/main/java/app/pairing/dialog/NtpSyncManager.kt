/*
 * Measures how far this device's clock is from an NTP server's and keeps the latest value in
 * offset. syncLoop queries once, waits an hour and repeats until its coroutine is cancelled. start
 * launches TimeoutWatcher with mode 4 on an IO scope.
 */
package app.pairing.dialog

import android.util.Log
import app.control.TimeoutWatcher
import java.net.InetAddress
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.apache.commons.net.ntp.NTPUDPClient

/**
 * Keeps the offset of this device's clock from an NTP server's, asked over SNTP every hour.
 */
class NtpSyncManager(private val host: String, private val port: Int = 123) {
    /** The server's clock less this one, in ms. */
    @Volatile
    var offset = 0L
        private set

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    suspend fun syncLoop() {
        while (currentCoroutineContext().isActive) {
            try {
                // use closes the UDP socket after each query, even when the query fails.
                NTPUDPClient().use { client ->
                    client.setDefaultTimeout(Duration.ofSeconds(10))
                    val info = client.getTime(InetAddress.getByName(host), port)
                    // computeDetails must run before offset is read, since it derives offset from
                    // the timestamps of the exchange.
                    info.computeDetails()
                    offset = info.offset
                }
                Log.i("NtpSync", "clock offset from $host: $offset ms")
            } catch (e: Exception) {
                Log.e("NtpSync", "NTP sync with $host failed: $e")
            }
            // 3 600 000 ms is one hour; delay is also where cancellation ends the loop.
            delay(3_600_000)
        }
    }

    fun start() {
        scope.launch { TimeoutWatcher(4, this@NtpSyncManager).run(this) }
    }
}
