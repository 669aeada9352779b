/*
 * Builds a one-off connectivity diagnostic report as JSON. It picks the physical network and
 * records device and link facts about it. It then runs HTTP, DNS and raw TCP probes in parallel on
 * a thread pool, some bound to the physical network and some over the default route, all under one
 * shared time budget. Results are gathered in submission order and merged with service state and
 * histories from other components. Everything is wrapped in an envelope with schema, app version,
 * connection identifiers and a random id. collect blocks its caller while it waits for the probes.
 */
package app.calderia.android

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PowerManager
import java.io.File
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import org.json.JSONArray
import org.json.JSONObject

object AndroidDiagnostics {
    fun collect(context: Context): JSONObject {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val physical = PhysicalNetworks.select(manager)
        // Both stay null when no physical network is selected, and every later use goes through
        // safe calls, so that case still yields a report.
        val capabilities = physical?.let(manager::getNetworkCapabilities)
        val properties = physical?.let(manager::getLinkProperties)
        val mode = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("mode", "smart")
        val report = JSONObject()
            .put("manufacturer", Build.MANUFACTURER.take(80))
            .put("model", Build.MODEL.take(80))
            .put("apiLevel", Build.VERSION.SDK_INT)
            .put("physicalNetwork", when {
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "wifi"
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "cellular"
                // Order matters: a network carrying both Wi-Fi and cellular transports reports
                // "wifi". Null capabilities, from no network or one already lost, report "none".
                capabilities == null -> "none"
                else -> "other"
            })
            .put("physicalValidated", capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true)
            .put("vpnPresent", manager.allNetworks.any { manager.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true })
            .put("activeTransport", CaldeRiaService.activeTransport)
            .put("privateDns", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && properties?.isPrivateDnsActive == true)
        // A missing or unparsable file yields an empty object. In that case there are no
        // endpoints, no node TCP probes, and expectedExit is always false.
        val configuration = try {
            JSONObject(File(context.filesDir, "connection.json").readText())
        } catch (e: Exception) {
            JSONObject()
        }
        val outbounds = configuration.optJSONArray("outbounds") ?: JSONArray()
        val outboundItems = List(outbounds.length(), outbounds::getJSONObject)
        val endpoints = outboundItems.filter { it.optString("type") == "vless" }
        // Captured before the probes run so it can be reported as initialPhase next to the state
        // read afterwards as finalPhase.
        val state = CaldeRiaService.state
        // Tunnel probes run only when both hold: some network has a VPN transport, and the service
        // state is connecting or connected.
        val tunnelActive = report.optBoolean("vpnPresent") && state in listOf("connecting", "connected")
        // At most nine jobs are submitted (seven fixed plus up to two node probes), so every job
        // gets its own thread and none waits in the queue.
        val executor = Executors.newFixedThreadPool(10)
        try {
            val jobs = mutableListOf(
                executor.submit<JSONObject> { if (physical == null) JSONObject().put("target", "direct").put("result", "failed").put("code", "NO_NETWORK") else probe(endpoints, "direct", "https://api.ipify.org", physical) },
                executor.submit<JSONObject> { if (tunnelActive) probe(endpoints, "tunnel", "https://api.ipify.org", null) else skipped("tunnel") },
                executor.submit<JSONObject> { probe(endpoints, "ordinary", "https://yandex.ru/", null) },
                executor.submit<JSONObject> { if (tunnelActive) probe(endpoints, "tunnel_ip", "https://1.0.0.1/cdn-cgi/trace", null) else skipped("tunnel_ip") },
                executor.submit<JSONObject> { if (physical == null) JSONObject().put("target", "direct_ip").put("result", "failed").put("code", "NO_NETWORK") else probe(endpoints, "direct_ip", "https://1.0.0.1/cdn-cgi/trace", physical) },
                executor.submit<JSONObject> { if (tunnelActive) probe(endpoints, "tunnel_secondary", "https://ipv4.icanhazip.com", null) else skipped("tunnel_secondary") },
                // Answers inside 198.18.0.0/15 are reported as fake IPs
                executor.submit<JSONObject> { if (!tunnelActive) skipped("youtube_dns") else JSONObject().put("target", "youtube_dns").put("result", "ok").put("code", if (InetAddress.getAllByName("www.youtube.com").mapNotNull(InetAddress::getHostAddress).any { it.startsWith("198.18.") || it.startsWith("198.19.") }) "FAKEIP" else "REAL_IP") }
            )
            // Must stay index-aligned with jobs, because a timed-out or failed job is reported
            // under names[index].
            val names = mutableListOf("direct", "tunnel", "ordinary", "tunnel_ip", "direct_ip", "tunnel_secondary", "youtube_dns")
            endpoints.take(2).forEach { endpoint ->
                val tag = endpoint.optString("tag")
                // Any tag not starting with "de" maps to node_nl_tcp. Two endpoints tagged "nl1"
                // and "x" would therefore both be reported as node_nl_tcp.
                val name = if (tag.startsWith("de")) "node_de_tcp" else "node_nl_tcp"
                names += name
                jobs += executor.submit<JSONObject> {
                    val started = System.currentTimeMillis()
                    var socket: Socket? = null
                    try {
                        // The socket comes from the physical network's factory, so it is bound to
                        // that network rather than the default route. With no physical network,
                        // error throws and the probe reports CONNECT_FAILED.
                        socket = physical?.socketFactory?.createSocket() ?: error("Check failed.")
                        socket.connect(InetSocketAddress(endpoint.getString("server"), endpoint.getInt("server_port")), 4500)
                        JSONObject().put("target", name).put("result", "ok").put("code", "TCP_OK")
                    } catch (e: Exception) {
                        JSONObject().put("target", name).put("result", "failed").put("code", if (e is SocketTimeoutException) "TIMEOUT" else "CONNECT_FAILED")
                    } finally {
                        try {
                            socket?.close()
                        } catch (e: Exception) {
                        }
                    }.put("elapsedMs", System.currentTimeMillis() - started)
                }
            }
            // Results are appended in job order, so the probes array mirrors the submission order
            // regardless of which probe finishes first.
            val results = JSONArray()
            // All probes share one overall time budget
            val deadline = System.currentTimeMillis() + 22000
            jobs.forEachIndexed { index, job ->
                try {
                    // Each wait gets only what remains of the shared budget. If the first job
                    // takes 20000 ms, the second may wait about 2000 ms. Once the deadline has
                    // passed, each wait is 1 ms, which still collects jobs already finished.
                    job.get((deadline - System.currentTimeMillis()).coerceAtLeast(1), TimeUnit.MILLISECONDS)
                } catch (e: Exception) {
                    // Covers timeouts, interruption and exceptions thrown inside a job. For
                    // example, a DNS lookup failure in youtube_dns arrives here and is reported as
                    // CHECK_FAILED.
                    job.cancel(true)
                    JSONObject().put("target", names[index]).put("result", "failed").put("code", "CHECK_FAILED")
                }.also(results::put)
            }
            // The device-level fields are nested under "android", and the whole envelope is
            // wrapped once more with a fresh random UUID as id.
            return report.put("probes", results)
                .put("events", ConnectionHistory.snapshot(context))
                .put("failedAttempts", TunnelChecks.failures(context))
                .put("appEvents", AutomaticDiagnostics.snapshot(context))
                .put("initialPhase", state)
                .put("finalPhase", CaldeRiaService.state)
                .put("batteryRestricted", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) context.getSystemService(ActivityManager::class.java).isBackgroundRestricted else false)
                .put("batteryOptimized", !context.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(context.packageName))
                .put("physicalMtu", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) properties?.mtu ?: 0 else 0)
                .put("physicalIpv4", properties?.linkAddresses?.any { it.address is Inet4Address } == true)
                .put("physicalIpv6", properties?.linkAddresses?.any { it.address is Inet6Address } == true)
                .let { androidReport ->
                    JSONObject().put("schema", 1)
                        .put("createdAt", Instant.now().toString())
                        .put("appVersion", AppUpdater(context).current().versionName)
                        .put("platform", "android")
                        .put("architecture", Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown")
                        .put("osRelease", Build.VERSION.RELEASE)
                        .put("phase", CaldeRiaService.state)
                        .put("mode", mode)
                        .put("error", CaldeRiaService.error ?: "")
                        .put("android", androidReport)
                        .put("connection", JSONObject()
                            .put("accountId", try { JSONObject(File(context.filesDir, "connection-servers.json").readText()).optString("_accountId") } catch (e: Exception) { "" })
                            .put("nodeId", CaldeRiaService.activeNode)
                            .put("selection", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("serverId", "auto")))
                        .put("component", JSONObject().put("running", CaldeRiaService.state == "connected"))
                }
                .let { JSONObject().put("id", UUID.randomUUID().toString()).put("report", it) }
        } finally {
            // Interrupts any probe still running after the report is built or an exception
            // escapes, so no pool threads outlive the call.
            executor.shutdownNow()
        }
    }

    /**
     * Result used for tunnel checks when the tunnel is not active.
     */
    private fun skipped(target: String) = JSONObject().put("target", target).put("result", "skipped").put("code", "VPN_NOT_RUNNING")

    /**
     * Runs one HTTP GET. It is bound to the physical network when one is given, otherwise it
     * follows the default route. Every result carries target, result, code and elapsedMs.
     */
    private fun probe(endpoints: List<JSONObject>, target: String, address: String, physical: Network?): JSONObject {
        val started = System.currentTimeMillis()
        val connection = try {
            (physical?.openConnection(URL(address)) ?: URL(address).openConnection()) as HttpURLConnection
        } catch (error: Exception) {
            // Returns directly because no connection exists yet to disconnect. failure already
            // sets elapsedMs.
            return failure(target, error, started)
        }
        return try {
            connection.connectTimeout = 6500
            connection.readTimeout = 6500
            // Redirects are not followed, so a 3xx answer is recorded with its own code. The
            // 200..399 range then counts it as ok.
            connection.instanceFollowRedirects = false
            val code = connection.responseCode
            JSONObject().put("target", target).put("result", if (code in 200..399) "ok" else "failed").put("code", "HTTP_$code").also {
                // Only the tunnel probe reads its body. This is a single read of at most 128
                // bytes, trimmed, so a longer or split response is cut short. The text is compared
                // with each endpoint's server field to set expectedExit.
                if (target == "tunnel" && code == 200) {
                    val body = connection.inputStream.use { stream ->
                        val data = ByteArray(128)
                        stream.read(data).takeIf { it > 0 }?.let { String(data, 0, it) }?.trim().orEmpty()
                    }
                    it.put("expectedExit", endpoints.any { endpoint -> endpoint.optString("server") == body })
                }
            }
        } catch (error: Exception) {
            // Any failure while connecting or reading, including inside the body read, replaces
            // the partial result. Its elapsedMs is then overwritten by the put after the finally
            // block.
            failure(target, error, started)
        } finally {
            connection.disconnect()
        }.put("elapsedMs", System.currentTimeMillis() - started)
    }

    /**
     * Maps the exception type to a short code. Any exception not listed, such as a refused
     * connection, becomes CONNECT_FAILED.
     */
    private fun failure(target: String, error: Exception, started: Long) = JSONObject().put("target", target).put("result", "failed").put("code", when (error) {
        is UnknownHostException -> "DNS_FAILED"
        is SocketTimeoutException -> "TIMEOUT"
        is SSLException -> "TLS_FAILED"
        else -> "CONNECT_FAILED"
    }).put("elapsedMs", System.currentTimeMillis() - started)
}
