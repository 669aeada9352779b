/*
 * Records how long each named setup stage took and whether it succeeded, keeping at most 64
 * entries, and reports totals as JSON. measure() wraps a block, appends an "ok" or "failed" entry,
 * and rethrows any failure unchanged. finish() fixes the end time; snapshot() can be called at any
 * point, using the current time while unfinished.
 */
package app.calderia.android

import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject

class ConnectionTimings(
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) {
    companion object {
        /**
         * When the list is full the oldest entry is removed and counted in dropped, so snapshots
         * show that history was lost.
         */
        private const val MaximumStages = 64
        private val Allowed = setOf(
            "runtime_setup",
            "profile",
            "config_build",
            "config_save",
            "plan",
            "cleanup",
            "transport_start",
            "engine_validate",
            "engine_start",
            "verification",
        )
    }
    private val began = clock()
    private var finished: Long? = null
    private var dropped = 0
    private val stages = mutableListOf<JSONObject>()

    fun <T> measure(stage: String, attempt: Int = 0, block: () -> T): T {
        // An unknown stage name throws IllegalArgumentException before the block runs, and nothing
        // is recorded.
        require(stage in Allowed)
        val started = clock()
        val result = try {
            block()
        } catch (error: Throwable) {
            synchronized(this) {
                if (stages.size == MaximumStages) {
                    stages.removeAt(0)
                    dropped++
                }
                // Attempt is clamped to 0..40 and elapsed time to 0..900000 ms, so a value of 50
                // is stored as 40.
                stages += JSONObject()
                    .put("stage", stage).put("attempt", attempt.coerceIn(0, 40))
                    .put("elapsedMs", (clock() - started).coerceIn(0, 900_000))
                    .put("result", "failed")
            }
            throw error
        }
        synchronized(this) {
            if (stages.size == MaximumStages) {
                stages.removeAt(0)
                dropped++
            }
            stages += JSONObject()
                .put("stage", stage).put("attempt", attempt.coerceIn(0, 40))
                .put("elapsedMs", (clock() - started).coerceIn(0, 900_000))
                .put("result", "ok")
        }
        return result
    }

    @Synchronized fun finish() {
        // Only the first call counts; later calls keep the original end time.
        if (finished == null) finished = clock()
    }

    @Synchronized fun snapshot(): JSONObject {
        val total = ((finished ?: clock()) - began).coerceIn(0, 900_000)
        return JSONObject().put("totalMs", total)
            .put("finished", finished != null)
            .put("droppedStages", dropped)
            .put("stages", JSONArray(stages.map { JSONObject(it.toString()) }))
    }
}
