/*
 * Calls checkUpdate every six hours (21,600,000 ms) while the scope is active; a failed check is
 * logged and the loop keeps going.
 */
package app.control

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class UpdateCheckTask(
    private val checker: UpdateChecker,
    private val scope: CoroutineScope
) {
    suspend fun run() {
        while (scope.isActive) {
            try {
                checker.checkUpdate()
            } catch (e: Exception) {
                Log.e("CheckUpdate", "Update check failed", e)
            }
            //每6小时检查一次
            delay(21600000L)
        }
    }
}
