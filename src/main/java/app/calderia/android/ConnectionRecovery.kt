/*
 * Tracks reconnect attempts: at most three retries, and the count clears only once a connection
 * has stayed up for 60 seconds, which needs connected() and then a later healthy() call.
 */
package app.calderia.android

import android.os.SystemClock

class ConnectionRecovery(private val clock: () -> Long = { SystemClock.elapsedRealtime() }) {
    var attempts = 0
        private set
    private var stableSince: Long? = null

    fun reset() {
        attempts = 0
        stableSince = null
    }

    fun connected() {
        stableSince = clock()
    }

    fun healthy() {
        val stable = stableSince ?: return
        if (clock() - stable >= 60_000) attempts = 0
    }

    fun beginRetry(): Boolean {
        if (attempts >= 3) return false
        attempts += 1
        stableSince = null
        return true
    }

    // Backoff doubles from 5 seconds and is capped at the third step: 0 attempts gives 5, 1 gives
    // 10, 2 or 3 give 20.
    fun delaySeconds(): Long = 5L shl attempts.coerceAtMost(2)

    companion object {
        fun <T> candidates(
            items: List<T>,
            startAfter: String?,
            nodeId: (T) -> String,
        ): List<T> {
            // Rotates the distinct ids to begin just after startAfter, keeping duplicate items
            // grouped; with ids A, B, C and startAfter B the order is C, A, B. An unknown or null
            // startAfter leaves the list unchanged.
            val ids = items.map(nodeId).distinct()
            val start = ids.indexOf(startAfter)
            if (start < 0) return items
            val ordered = ids.drop(start + 1) + ids.take(start + 1)
            return ordered.flatMap { id -> items.filter { nodeId(it) == id } }
        }
    }
}
