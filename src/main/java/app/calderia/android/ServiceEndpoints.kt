/*
 * Chooses the order in which to try two base URLs and checks URLs by making one short request
 * each, where any response other than 200 counts as failure. remember() makes the mirror lead for
 * one minute, and accountURL() maps each origin to a cabinet URL, returning the first that passes
 * probe().
 */
package app.calderia.android

import android.os.SystemClock
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object ServiceEndpoints {
    const val primary = "https://api.service.example"
    const val mirror = "https://service.example"

    @Volatile private var preferred = primary
    /**
     * Deadline on the elapsedRealtime clock; at 0 the preference has already expired, so primary
     * leads.
     */
    @Volatile private var until = 0L

    // The mirror goes first only while a recent remember() chose it.
    fun origins(): List<String> =
        if (SystemClock.elapsedRealtime() < until && preferred == mirror) {
            listOf(mirror, primary)
        } else {
            listOf(primary, mirror)
        }

    fun remember(origin: String) {
        preferred = origin
        // 60_000 ms is one minute.
        until = SystemClock.elapsedRealtime() + 60_000
    }

    fun probe(url: String, onConnection: ((HttpURLConnection?) -> Unit)? = null) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            onConnection?.invoke(connection)
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            connection.instanceFollowRedirects = false
            // With redirects off, a 3xx also fails, and an HTML body from /v1/plans fails even
            // when the status is 200.
            if (connection.responseCode != 200 || (url.endsWith("/v1/plans") && connection.contentType?.contains("text/html") == true)) {
                throw IOException("Сервис временно недоступен.")
            }
        } finally {
            // The callback gets null once the connection is released, even after a throw.
            onConnection?.invoke(null)
            connection.disconnect()
        }
    }

    /**
     * Primary maps to mirror and mirror maps to the www host, so a preferred mirror probes www
     * first.
     */
    fun accountURL(): String =
        origins()
            .map { if (it == primary) mirror else "https://www.service.example" }
            .firstNotNullOfOrNull { origin ->
                try {
                    probe("$origin/ru/cabinet/")
                    "$origin/ru/cabinet/"
                } catch (e: IOException) {
                    null
                }
            }
            ?: throw IOException("Не удалось открыть кабинет. Проверьте интернет.")
}
