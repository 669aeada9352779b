/*
 * Keeps an in-memory record of recent latency and failures per id and uses it to rank candidate
 * ids for failover. record folds each result into that record, and order drops stale entries and
 * then sorts ids with the key built by keyFor. setNetwork wipes the history when the network key
 * changes. At most 20 ids are kept, and every public method is synchronized on the instance.
 */
package app.calderia.android

import android.os.SystemClock
import kotlin.math.floor

/**
 * Keeps cheap, transient transport history for automatic failover without persisting user activity.
 */
internal class AutoSelection(private val clock: () -> Long = { SystemClock.elapsedRealtime() }) {
    // at is the clock time of the last record; ms is the averaged latency, or null if no success
    // was ever seen; failures counts consecutive failures up to 3.
    private data class Observation(val at: Long, val ms: Double?, val failures: Int)

    private var network: String? = null
    private val history = LinkedHashMap<String, Observation>()

    @Synchronized fun setNetwork(key: String) {
        // The first call only stores the key, so observations never carry over from one network to
        // another.
        if (network != null && network != key) history.clear()
        network = key
    }

    @Synchronized fun record(id: String, elapsedMs: Long? = null) {
        if (!Regex("[a-z0-9-]{1,48}").matches(id)) return
        val now = clock()
        // The prior observation counts only if it is under 10 minutes old and the clock did not go
        // backwards.
        val prior = history[id]?.takeIf { now - it.at in 0 until 600_000 }
        // A null or negative time counts as a failure. Other values are clamped, so 10 becomes 50.
        val sample = elapsedMs?.takeIf { it >= 0 }?.coerceIn(50, 30_000)?.toDouble()
        // Removing the entry before putting it back moves the id to the end of the insertion
        // order, so the trim below evicts the least recently recorded id.
        history.remove(id)
        // For example, a prior 200 and a sample 400 give 300. On a failure the old latency is
        // kept.
        val latency = if (sample != null) prior?.ms?.let { (it + sample) / 2 } ?: sample else prior?.ms
        val failures = if (sample != null) 0 else minOf((prior?.failures ?: 0) + 1, 3)
        history[id] = Observation(now, latency, failures)
        while (history.size > 20) history.remove(history.keys.first())
    }

    @Synchronized fun order(ids: List<String>, standby: Set<String> = emptySet(), failedNode: String? = null, latencies: Map<String, Int> = emptyMap()): List<String> {
        val now = clock()
        history.entries.removeAll { now - it.value.at !in 0 until 600_000 }
        return ids.withIndex().sortedWith { a, b ->
            val ka = keyFor(a.value, failedNode, standby, now, latencies)
            val kb = keyFor(b.value, failedNode, standby, now, latencies)
            // The key lists are compared element by element, and full ties keep the caller's
            // order.
            ka.indices.firstNotNullOfOrNull { ka[it].compareTo(kb[it]).takeIf { d -> d != 0 } } ?: a.index.compareTo(b.index)
        }.map { it.value }
    }

    // Ids sort later when they are the failed node, are on standby, or failed in the last 2
    // minutes. Next comes the caller's latency, where a missing value sorts last. Last comes a 250
    // ms bucket: ms 300 with 1 failure gives 1300/250, which is 5, and an unknown id gives 12.
    private fun keyFor(id: String, failedNode: String?, standby: Set<String>, now: Long, latencies: Map<String, Int>): List<Int> {
        val old = history[id]
        return listOf(
            if (id == failedNode) 1 else 0,
            if (id in standby) 1 else 0,
            if (old != null && old.failures > 0 && now - old.at < 120_000) 1 else 0,
            latencies[id] ?: Int.MAX_VALUE,
            floor((((old?.ms ?: 3_000.0) + (old?.failures ?: 0) * 1_000) / 250)).toInt(),
        )
    }
}
