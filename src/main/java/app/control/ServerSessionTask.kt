/*
 * Records an auth key with the current time and extra data, dropping any older entry for the same
 * key, then saves a copy of the entries on the IO dispatcher.
 */
package app.control

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ServerSessionTask(
    private val owner: TcpClient,
    private val key: String,
    private val extra: String
) {
    suspend fun run() {
        //移除相同key的旧authKey，每个key只保存最新的一条
        owner.entries.removeIf {
            it.key == key
        }
        owner.entries.add(AuthKey(System.currentTimeMillis(), key, extra))
        val list = ArrayList(owner.entries)
        withContext(Dispatchers.IO) {
            saveAuthKeys(list, owner)
        }
    }
}
