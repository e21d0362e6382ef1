/*
 * Holds the control server's shared state, with saved keys in entries and open ClientConnections
 * in sessions, and starts ServerAcceptTask on an IO scope. Keys persist as one JSON array string
 * in the auth_keys shared preferences: saveAuthKeys writes it and loadAuthKeys reads it back.
 */
package app.control

import android.content.Context
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

data class AuthKey(val time: Long, val key: String, val extra: String)

/**
 * The control server on port 8888: it holds the saved keys and the open connections.
 */
class TcpClient(val context: Context) {
    /**
     * Copy-on-write lists, so that connections on several coroutines can read and remove entries
     * while iteration such as entries.any keeps working.
     */
    val entries = CopyOnWriteArrayList<AuthKey>()
    val sessions = CopyOnWriteArrayList<ClientConnection>()
    /**
     * SupervisorJob keeps one failing child from cancelling the others.
     */
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    @Volatile
    var state = 0
        private set

    fun updateState(state: Int) {
        this.state = state
        Log.d("Control4Tcp", "server state: $state")
    }

    fun start() {
        scope.launch { ServerAcceptTask(this@TcpClient, scope).run() }
    }
}

private fun prefs(owner: TcpClient) =
    owner.context.getSharedPreferences("auth_keys", Context.MODE_PRIVATE)

/**
 * The stored string defaults to an empty array, so nothing saved loads as an empty list. An entry
 * missing time, key or extra throws JSONException.
 */
fun loadAuthKeys(owner: TcpClient): List<AuthKey> {
    val array = JSONArray(prefs(owner).getString("keys", "[]"))
    return (0 until array.length()).map {
        val item = array.getJSONObject(it)
        AuthKey(item.getLong("time"), item.getString("key"), item.getString("extra"))
    }
}

fun saveAuthKeys(list: List<AuthKey>, owner: TcpClient) {
    val array = JSONArray(list.map {
        JSONObject().put("time", it.time).put("key", it.key).put("extra", it.extra)
    })
    // commit writes synchronously, so a following loadAuthKeys sees the new list.
    prefs(owner).edit().putString("keys", array.toString()).commit()
}
