// Stand-in for androidx's LocalBroadcastManager (not served here): broadcasts inside the process,
// delivered on the main thread to each receiver whose filter matches the intent's action.
package androidx.localbroadcastmanager.content

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap

class LocalBroadcastManager private constructor(private val context: Context) {
    private val receivers = ConcurrentHashMap<BroadcastReceiver, IntentFilter>()
    private val main = Handler(Looper.getMainLooper())

    fun registerReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        // Re-registering replaces the filter; androidx keeps both filters.
        receivers[receiver] = filter
    }

    fun unregisterReceiver(receiver: BroadcastReceiver) {
        receivers.remove(receiver)
    }

    fun sendBroadcast(intent: Intent): Boolean {
        // Only the action is matched, unlike androidx, which also matches type, data and
        // categories.
        val matching = receivers.filterValues { it.hasAction(intent.action) }.keys
        main.post { matching.filter { receivers.containsKey(it) }.forEach { it.onReceive(context, intent) } }
        return matching.isNotEmpty()
    }

    companion object {
        private var instance: LocalBroadcastManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): LocalBroadcastManager =
            instance ?: LocalBroadcastManager(context.applicationContext).also { instance = it }
    }
}
