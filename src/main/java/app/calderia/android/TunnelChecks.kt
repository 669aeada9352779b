/*
 * Runs five network probes in parallel and gathers their JSON results under one shared deadline.
 * Three probes use the default route, while the direct probe and the node TCP probe use a supplied
 * physical network. collect submits the probes, and awaitProbes reads the three default-route
 * probes first, because their verdict from passed decides whether the other two are awaited or
 * cancelled at startup. Every result carries target, result, code and elapsedMs. rememberFailure
 * and failures keep a short, week-limited history of failure evidence in shared preferences.
 */
package app.calderia.android

import android.content.Context
import android.net.Network
import android.os.SystemClock
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.SecureRandom
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import org.json.JSONArray
import org.json.JSONObject

object TunnelChecks {
    /**
     * The pool has five threads, one for each probe that collect submits. It is shared across
     * calls, so overlapping collect calls queue behind each other.
     */
    private val workers = Executors.newFixedThreadPool(5)
    private fun result(target: String, began: Long, code: String, ok: Boolean) = JSONObject()
        .put("target", target).put("result", if (ok) "ok" else "failed").put("code", code)
        .put("elapsedMs", System.currentTimeMillis() - began)
    /**
     * IllegalStateException and IllegalArgumentException, raised by the check and require calls
     * below, fall through to CONNECT_FAILED.
     */
    private fun errorCode(e: Exception) = when (e) {
        is SocketTimeoutException -> "TIMEOUT"; is UnknownHostException -> "DNS_FAILED"; is SSLException -> "TLS_FAILED"; else -> "CONNECT_FAILED"
    }
    private fun https(target: String, physical: Network?, expected: String): JSONObject {
        val began = System.currentTimeMillis(); var connection: HttpURLConnection? = null
        return try {
            // tunnel_secondary expects a body that is exactly the expected address. The other
            // targets fetch a page of key=value lines, where a line must equal "ip=<expected>".
            val url = URL(if (target == "tunnel_secondary") "https://api.ipify.org/" else "https://1.0.0.1/cdn-cgi/trace")
            // A null network uses the default routing, and a non-null one binds the request to
            // that network.
            connection = (if (physical == null) url.openConnection() else physical.openConnection(url)) as HttpURLConnection
            connection.connectTimeout = 3000
            connection.readTimeout = 3000
            // Redirects are not followed, so a 3xx response is reported as HTTP_3xx and fails.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Connection", "close")
            val code = connection.responseCode
            // Read at most 2 KiB of the response body
            val body = if (code == 200) connection.inputStream.use { stream ->
                val buffer = ByteArray(256); val output = ByteArrayOutputStream()
                // Each read asks for at most the remaining room. For example, after 1920 bytes it
                // reads at most 128, so the body never exceeds 2048 bytes.
                while (output.size() < 2048) {
                    val read = stream.read(buffer, 0, minOf(buffer.size, 2048 - output.size())); if (read < 0) break
                    output.write(buffer, 0, read)
                }
                output.toString("UTF-8")
            } else ""
            // direct_ip skips the exit comparison and needs only an HTTP 200.
            val checksExit = target == "tunnel_ip" || target == "tunnel_secondary"
            val matches = if (target == "tunnel_secondary") body.trim() == expected else body.lineSequence().any { it.trim() == "ip=$expected" }
            val ok = code == 200 && (!checksExit || matches)
            // For example, a 200 response whose address differs gives EXIT_MISMATCH and fails. A
            // 503 response gives HTTP_503, with expectedExit false because the body stays empty.
            result(target, began, if (code == 200 && checksExit && !matches) "EXIT_MISMATCH" else "HTTP_$code", ok).apply { if (checksExit) put("expectedExit", matches) }
        } catch (e: Exception) { result(target, began, errorCode(e), false) }
        finally { connection?.disconnect() }
    }
    private fun dns(address: String): JSONObject {
        val began = System.currentTimeMillis(); return try {
            // An empty address throws here and is reported as CONNECT_FAILED. The random 16-bit
            // identifier ties the reply to this query.
            require(address.isNotEmpty()); val identifier = SecureRandom().nextInt(65536)
            // Recursive A query for api.ipify.org
            val query = ByteArrayOutputStream(); DataOutputStream(query).apply {
                // Header fields: the identifier, flags with only recursion desired set, one
                // question, and zero answer, authority and additional records.
                writeShort(identifier); writeShort(0x0100); writeShort(1); writeShort(0); writeShort(0); writeShort(0)
                // The name is written as length-prefixed labels ending in a zero byte, followed by
                // type A and class IN.
                listOf("api", "ipify", "org").forEach { writeByte(it.length); writeBytes(it) }; writeByte(0); writeShort(1); writeShort(1)
            }
            DatagramSocket().use { socket ->
                socket.soTimeout = 2500
                val bytes = query.toByteArray()
                val response = DatagramPacket(ByteArray(2048), 2048)
                // Up to three sends with a 2.5 s wait each. The first two timeouts retry, and the
                // third is rethrown as TIMEOUT.
                for (attempt in 0..2) {
                if (Thread.currentThread().isInterrupted) throw InterruptedException()
                socket.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName(address), 53))
                // The length is reset before each receive, because receive shrinks it to the size
                // of the last datagram.
                try { response.length = response.data.size; socket.receive(response) } catch (e: SocketTimeoutException) { if (attempt == 2) throw e; continue }
                val stream = DataInputStream(ByteArrayInputStream(response.data, 0, response.length))
                // A reply with the wrong identifier throws at once, without a retry, and is
                // reported as CONNECT_FAILED.
                check(stream.readUnsignedShort() == identifier); val flags = stream.readUnsignedShort()
                stream.readUnsignedShort(); val answers = stream.readUnsignedShort()
                // Response bit set, no error code, at least one answer
                val ok = flags and 0x8000 != 0 && flags and 0x000F == 0 && answers > 0
                return result("tunnel_dns", began, if (ok) "DNS_OK" else "DNS_FAILED", ok)
                }
                throw IllegalStateException("Check failed.")
            }
        } catch (e: Exception) { result("tunnel_dns", began, errorCode(e), false) }
    }
    /**
     * The budget is clamped to 1000–8000 ms and measured on the monotonic clock.
     */
    fun collect(node: JSONObject, physical: Network?, dnsAddress: String, budgetMs: Long = 8000, startup: Boolean = false): JSONArray {
        val fixed = linkedMapOf<String, Future<JSONObject>>()
        // A missing server key throws before https's own try block. The Future then fails, and
        // awaitProbes reports CHECK_FAILED for that target.
        fixed["tunnel_ip"] = workers.submit(Callable { https("tunnel_ip", null, node.getString("server")) })
        fixed["tunnel_dns"] = workers.submit(Callable { dns(dnsAddress) })
        fixed["tunnel_secondary"] = workers.submit(Callable { https("tunnel_secondary", null, node.getString("server")) })
        fixed["direct_ip"] = workers.submit(Callable { if (physical == null) result("direct_ip", System.currentTimeMillis(), "NO_NETWORK", false) else https("direct_ip", physical, "") })
        // With a null network, checkNotNull throws and the probe reports CONNECT_FAILED. The
        // connect attempt is limited to 3 s.
        fixed["node_tcp"] = workers.submit(Callable { val began = System.currentTimeMillis(); try { checkNotNull(physical).socketFactory.createSocket().use { it.connect(InetSocketAddress(node.getString("server"), node.getInt("server_port")), 3000) }; result("node_tcp", began, "TCP_OK", true) } catch (e: Exception) { result("node_tcp", began, errorCode(e), false) } })
        return awaitProbes(fixed, SystemClock.elapsedRealtime() + budgetMs.coerceIn(1000, 8000), startup)
    }
    /**
     * The map must hold all five targets, because getValue throws for any missing key.
     */
    internal fun awaitProbes(work: Map<String, Future<JSONObject>>, deadline: Long, startup: Boolean): JSONArray {
        val byTarget = linkedMapOf<String, JSONObject>()
        // Each wait gets the time left before the deadline, but at least 1 ms, so reads after the
        // deadline only poll. A timeout or task failure cancels that task and yields CHECK_FAILED.
        // An interrupt cancels every task, restores the interrupt flag and rethrows.
        fun read(target: String) = work.getValue(target).runCatching {
            get(maxOf(1, deadline - SystemClock.elapsedRealtime()), TimeUnit.MILLISECONDS)
        }.getOrElse { if (it is InterruptedException) { work.values.forEach { task -> task.cancel(true) }; Thread.currentThread().interrupt(); throw it }; if (it !is Exception) throw it; work.getValue(target).cancel(true); result(target, System.currentTimeMillis(), "CHECK_FAILED", false) }
        listOf("tunnel_ip", "tunnel_dns", "tunnel_secondary").forEach { byTarget[it] = read(it) }
        // tunnelReady applies the same rule as passed, so it depends only on the three results
        // read so far.
        val tunnelReady = passed(JSONArray(byTarget.values.toList()))
        // Only at startup with passing tunnel probes are unfinished direct probes cancelled and
        // marked skipped with OPTIONAL_PENDING. Finished ones are still read.
        listOf("direct_ip", "node_tcp").forEach { target ->
            byTarget[target] = if (!startup || !tunnelReady || work.getValue(target).isDone) read(target)
            else { work.getValue(target).cancel(true); JSONObject().put("target", target).put("result", "skipped").put("code", "OPTIONAL_PENDING").put("elapsedMs", 0) }
        }
        // Output order is fixed, with tunnel_secondary last, whatever order the probes were read
        // in.
        return JSONArray(listOf("tunnel_ip", "tunnel_dns", "direct_ip", "node_tcp", "tunnel_secondary").map { byTarget.getValue(it) })
    }
    fun routeMismatch(probes: JSONArray) = (0 until probes.length()).any {
        val check = probes.getJSONObject(it)
        check.optString("target") in setOf("tunnel_ip", "tunnel_secondary") && check.optString("code") == "EXIT_MISMATCH"
    }
    /**
     * Passing needs no exit mismatch, a DNS check that is ok, and at least one exit check that is
     * ok. For example, tunnel_ip CHECK_FAILED with tunnel_secondary ok passes, but tunnel_ip
     * EXIT_MISMATCH fails even if tunnel_secondary is ok.
     */
    fun passed(probes: JSONArray): Boolean {
        val checks = (0 until probes.length()).map { probes.getJSONObject(it) }
        return !routeMismatch(probes) &&
            checks.any { it.optString("target") == "tunnel_dns" && it.optString("result") == "ok" } &&
            checks.any { it.optString("target") in setOf("tunnel_ip", "tunnel_secondary") && it.optString("result") == "ok" }
    }
    /**
     * Synchronized, so concurrent read-modify-write cycles do not lose entries. A history that
     * cannot be parsed starts over, and evidence without an "at" time counts as age 0 ms since the
     * epoch, so it is dropped on the next read.
     */
    @Synchronized fun rememberFailure(context: Context, evidence: JSONObject) {
        val preferences = context.getSharedPreferences("diagnostic-history", Context.MODE_PRIVATE)
        val existing = try { JSONArray(preferences.getString("failedAttempts", "[]")) } catch (_: Exception) { JSONArray() }
        val retained = JSONArray()
        // Keep the two most recent entries younger than a week
        for (index in maxOf(0, existing.length() - 2) until existing.length()) {
            if (System.currentTimeMillis() - existing.getJSONObject(index).optLong("at") < 7L * 86_400_000L) retained.put(existing.getJSONObject(index))
        }
        retained.put(evidence)
        preferences.edit().putString("failedAttempts", retained.toString()).commit()
    }
    /**
     * Entries older than a week are filtered out on read without rewriting storage, and a parse
     * failure yields an empty array.
     */
    @Synchronized fun failures(context: Context): JSONArray = try {
        val stored = JSONArray(context.getSharedPreferences("diagnostic-history", Context.MODE_PRIVATE).getString("failedAttempts", "[]"))
        JSONArray().also { retained ->
            for (index in 0 until stored.length()) if (System.currentTimeMillis() - stored.getJSONObject(index).optLong("at") < 7L * 86_400_000L) retained.put(stored.getJSONObject(index))
        }
    } catch (_: Exception) { JSONArray() }
}
