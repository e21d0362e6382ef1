/*
 * Fetches a JSON offer over HTTP and stores it in offer when its versionCode exceeds the installed
 * package's longVersionCode; otherwise offer keeps its earlier value. start runs UpdateCheckTask
 * on an IO scope, while checkUpdate can be called directly and blocks on the network read.
 */
package app.control

import android.content.Context
import android.util.Log
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Reads {"versionCode": N, "url": "..."} from url and keeps it when N is above the app's own.
 */
class UpdateChecker(private val context: Context, private val url: String) {
    @Volatile
    var offer: JSONObject? = null
        private set

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun checkUpdate() {
        // Network, parse and missing-field errors propagate to the caller.
        val info = JSONObject(URL(url).readText())
        val versionCode = info.getLong("versionCode")
        val current = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        // Strictly greater: an installed 2 with an offered 2 leaves offer untouched.
        if (versionCode > current) {
            offer = info
            Log.i("CheckUpdate", "version $versionCode is available at ${info.getString("url")}")
        } else {
            Log.i("CheckUpdate", "up to date: version $current, offered $versionCode")
        }
    }

    fun start() {
        scope.launch { UpdateCheckTask(this@UpdateChecker, scope).run() }
    }
}
