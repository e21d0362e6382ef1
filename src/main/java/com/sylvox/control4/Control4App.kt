/*
 * Starts the app's background services once per process: the control server, SsdpDevice, NTP clock
 * sync and the update check. The NTP host and update URL are read from system properties, with a
 * public NTP pool as the host default.
 */
package com.sylvox.control4

import android.app.Application
import app.control.TcpClient
import app.control.UpdateChecker
import app.pairing.dialog.NtpSyncManager
import unnamed.SsdpDevice

class Control4App : Application() {
    override fun onCreate() {
        super.onCreate()
        TcpClient(this).start()
        SsdpDevice(this).start()
        NtpSyncManager(System.getProperty("ntp.host", "pool.ntp.org")).start()
        UpdateChecker(this, System.getProperty("update.url", "")).start()
    }
}
