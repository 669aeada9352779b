/*
 * Runs at most one automatic diagnostic upload at a time on a single scheduler thread; a new
 * schedule cancels any run not yet started. When a run fires, it needs a saved access code and an
 * active network. Without a network, it registers one NetworkReadyCallback, kept in waiting, and
 * stops. After a successful upload, it unregisters that callback. Each step appends an event to a
 * small log in preferences, which snapshot reads back.
 */
package app.calderia.android

import android.content.Context
import android.net.ConnectivityManager
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends a diagnostic report on its own, after a failed connection. Without a network it waits for
 * the next one (NetworkReadyCallback) and tries again then.
 */
object AutomaticDiagnostics {
    /**
     * One thread, so scheduled sends never overlap one another.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private var pending: ScheduledFuture<*>? = null
    private var waiting: NetworkReadyCallback? = null

    /** Runs one report after the delay; a newer schedule replaces one still pending. */
    @Synchronized fun schedule(context: Context, seconds: Long) {
        val app = context.applicationContext
        // cancel(false) only drops a run that has not started; a send already running finishes.
        pending?.cancel(false)
        pending = executor.schedule({ send(app) }, seconds, TimeUnit.SECONDS)
        record(app, "scheduled", seconds.toString())
    }

    private fun send(app: Context) {
        // record returns Unit, so this line both logs the skip and ends the run.
        val code = AccountStore(app).load() ?: return record(app, "skipped", "NO_ACCOUNT")
        val manager = app.getSystemService(ConnectivityManager::class.java)
        if (manager.activeNetwork == null) {
            synchronized(this) {
                // A non-null waiting means a callback is already registered, so repeated runs
                // without a network register it only once.
                if (waiting == null) waiting = NetworkReadyCallback(app).also(manager::registerDefaultNetworkCallback)
            }
            return record(app, "waiting", "NO_NETWORK")
        }
        try {
            val id = ServiceApi(app).request("diagnostics", code, AndroidDiagnostics.collect(app)).optString("id")
            synchronized(this) { waiting?.let(manager::unregisterNetworkCallback); waiting = null }
            record(app, "sent", id)
        } catch (e: Exception) {
            record(app, "failed", e.message.orEmpty())
        }
    }

    // Keeps the ten newest events.
    @Synchronized private fun record(app: Context, event: String, code: String) {
        // The new event is appended to the stored log, and its code is cut to 120 characters.
        val events = snapshot(app).put(JSONObject().put("at", System.currentTimeMillis()).put("event", event).put("code", code.take(120)))
        val kept = JSONArray()
        // With 11 events, i runs from 1 to 10, so the oldest is dropped.
        for (i in maxOf(0, events.length() - 10) until events.length()) kept.put(events.get(i))
        app.getSharedPreferences("automatic-diagnostics", Context.MODE_PRIVATE).edit().putString("events", kept.toString()).apply()
    }

    /**
     * Stored text that does not parse gives an empty log instead of an exception.
     */
    @Synchronized fun snapshot(context: Context): JSONArray = try {
        JSONArray(context.getSharedPreferences("automatic-diagnostics", Context.MODE_PRIVATE).getString("events", "[]"))
    } catch (_: Exception) { JSONArray() }
}
