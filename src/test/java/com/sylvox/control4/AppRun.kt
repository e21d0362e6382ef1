/*
 * A test that only sleeps, keeping the process and its background services alive for outside
 * clients.
 */
package com.sylvox.control4

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app: Robolectric boots Control4App as the device would and it serves for
 * -Drun.seconds (default 60). Run with mvn test -Dtest=AppRun.
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @Test
    fun run() {
        // run.seconds is multiplied by 1000; a non-numeric value fails with NumberFormatException.
        Thread.sleep(System.getProperty("run.seconds", "60").toLong() * 1000)
    }
}
