/*
 * Keeps a short diagnostic event log as a JSON array string in private shared preferences. add
 * appends an entry with time, event, code and node, and keeps only the newest 24. snapshot reads
 * the array back. Both fall back to an empty array when the stored text cannot be parsed, and both
 * synchronize on the object.
 */
package app.calderia.android

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

internal object ConnectionHistory {
    @Synchronized fun add(context: Context, event: String, code: String = "", node: String = "") {
        val prefs = context.getSharedPreferences("diagnostic-history", Context.MODE_PRIVATE)
        val oldEvents = try { JSONArray(prefs.getString("events", "[]")) } catch (_: Exception) { JSONArray() }
        // Drop engine and verify events that repeat an entry with the same code and node from the last 10 seconds.
        if (event in listOf("engine", "verify")) {
            for (i in 0 until oldEvents.length()) {
                val prior = oldEvents.getJSONObject(i)
                if (prior.optString("event") == event && prior.optString("code") == code && prior.optString("node") == node && System.currentTimeMillis() - prior.optLong("at") < 10_000) return
            }
        }
        val events = JSONArray()
        // Only the last 23 old entries are copied, so there are at most 24 with the new one. For
        // example, 30 old entries keep indices 7 through 29.
        for (i in maxOf(0, oldEvents.length() - 23) until oldEvents.length()) events.put(oldEvents.getJSONObject(i))
        events.put(JSONObject().put("at", System.currentTimeMillis()).put("event", event).put("code", code).put("node", node))
        // apply saves the change in the background without blocking the caller.
        prefs.edit().putString("events", events.toString()).apply()
    }

    @Synchronized fun snapshot(context: Context): JSONArray = try {
        JSONArray(context.getSharedPreferences("diagnostic-history", Context.MODE_PRIVATE).getString("events", "[]"))
    } catch (_: Exception) { JSONArray() }
}
