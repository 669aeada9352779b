package app.calderia.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import tunnel.TunnelEngine

/**
 * The VPN connection: the profile, its config, the tunnel engine, and the checks that prove the
 * tunnel works, node after node. The state sits in the companion, where the tile, the home screen
 * and diagnostics read it.
 */
class CaldeRiaService : VpnService() {
    companion object {
        @Volatile var state = "disconnected"
            private set
        @Volatile var error: String? = null
            private set
        @Volatile var activeTransport: String? = null
            private set
        @Volatile var activeNode: String? = null
            private set
        @Volatile var waitingForNetwork = false
            private set

        // Kept for the process rather than one service, so the next connect still orders the
        // nodes by what earlier ones saw.
        private val selection = AutoSelection()
        private val recovery = ConnectionRecovery()
        @Volatile private var lastFailed: String? = null
        private const val FAILED = "Не удалось подключить VPN."
    }

    // One worker runs every connect, re-check and teardown in turn, so only it touches the engine
    // and the tun.
    private val work = Executors.newSingleThreadScheduledExecutor()
    @Volatile private var pending: Future<*>? = null
    // Each start and stop opens a new session, so work left from an earlier one changes nothing.
    @Volatile private var session = 0
    private val engine = TunnelEngine()
    private var tun: ParcelFileDescriptor? = null
    private var config: JSONObject? = null
    private var watching = false
    private val connectivity by lazy { getSystemService(ConnectivityManager::class.java) }
    private val networkChanges = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            val current = session
            if (state == "connected") work.execute { recheck(current) }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "app.calderia.android.START_PROFILE" -> if (state != "connecting" && state != "connected") {
                val current = ++session
                recovery.reset()
                error = null
                // startForegroundService needs the foreground within seconds, before any network
                // work.
                val notification = notification("Подключаем VPN…")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
                else startForeground(1, notification)
                publish("connecting")
                pending = work.submit { connect(current, null) }
            }
            "app.calderia.android.STOP" -> stop()
        }
        return START_NOT_STICKY
    }

    // Another VPN taking over ends this one as STOP does.
    override fun onRevoke() = stop()

    override fun onDestroy() {
        work.shutdown()
        super.onDestroy()
    }

    private fun stop() {
        val current = ++session
        pending?.cancel(true)
        publish("disconnecting")
        work.execute {
            close()
            recovery.reset()
            // A START that came after this STOP owns the service now.
            if (session == current) {
                activeNode = null
                activeTransport = null
                ConnectionHistory.add(this, "disconnected")
                finish()
            }
        }
    }

    private fun connect(current: Int, startAfter: String?) {
        if (session != current) return
        val timings = ConnectionTimings()
        try {
            timings.measure("runtime_setup") { awaitNetwork() }
            val profile = timings.measure("profile") {
                val code = AccountStore(this).load() ?: throw IllegalStateException("Сначала войдите в аккаунт.")
                ServiceApi(this).request("profile", code)
            }
            val settings = getSharedPreferences("settings", MODE_PRIVATE)
            val country = VpnConfiguration.defaultCountry()
            val built = timings.measure("config_build") {
                VpnConfiguration.build(this, profile, settings.getString("mode", "smart") ?: "smart", settings.getString("country", country) ?: country)
            }
            timings.measure("config_save") { ConnectionProfile.save(this, profile, built.toString()) }
            val candidates = timings.measure("plan") {
                val nodes = profile.getJSONArray("nodes")
                val standby = List(nodes.length(), nodes::getJSONObject).filter { it.optBoolean("automaticStandby") }.map { it.getString("id") }
                val selector = outbound(built, "vpn").getJSONArray("outbounds")
                val ordered = selection.order(List(selector.length(), selector::getString), standby.toSet(), lastFailed)
                ConnectionRecovery.candidates(ordered, startAfter) { it }
            }
            config = built
            for ((attempt, node) in candidates.withIndex()) {
                if (session != current) return
                activeNode = node
                activeTransport = built.getJSONObject("_calderia_transports").optJSONArray(node)?.optString(0, null)
                publish()
                timings.measure("cleanup", attempt) { close() }
                val device = timings.measure("transport_start", attempt) { establish(built) }
                tun = device
                val running = JSONObject(built.toString())
                outbound(running, "vpn").put("default", node)
                timings.measure("engine_validate", attempt) { engine.validate(running) }
                timings.measure("engine_start", attempt) { engine.start(running, device) }
                val began = SystemClock.elapsedRealtime()
                val probes = timings.measure("verification", attempt) {
                    TunnelChecks.collect(outbound(built, node), PhysicalNetworks.select(connectivity), engine.dnsAddress, startup = true)
                }
                if (session != current) return
                if (TunnelChecks.passed(probes)) {
                    recovery.connected()
                    selection.record(node, SystemClock.elapsedRealtime() - began)
                    ConnectionHistory.add(this, "connected", node = node)
                    publish("connected")
                    show("VPN подключён")
                    if (!watching) connectivity.registerDefaultNetworkCallback(networkChanges)
                    watching = true
                    return
                }
                selection.record(node)
                lastFailed = node
                TunnelChecks.rememberFailure(this, JSONObject().put("at", System.currentTimeMillis()).put("node", node)
                    .put("probes", probes).put("timings", timings.snapshot()))
                val failed = List(probes.length(), probes::getJSONObject).firstOrNull { it.optString("result") == "failed" }
                ConnectionHistory.add(this, "verify", failed?.optString("code").orEmpty(), node)
            }
            if (session == current) fail(FAILED, "NO_CANDIDATE")
        } catch (e: Exception) {
            // A STOP interrupts the work, and cleans up after it itself.
            if (session != current) return
            // Messages meant for the user are Russian; anything else gets the general text.
            fail(e.message?.takeIf { Regex("[А-Яа-я]").containsMatchIn(it) } ?: FAILED, e.javaClass.simpleName)
        }
    }

    // Without a network there is nothing to connect through: the wait ends with one, or with STOP.
    private fun awaitNetwork() {
        while (connectivity.activeNetwork == null) {
            if (!waitingForNetwork) {
                waitingForNetwork = true
                publish()
                show("Ожидаем интернет…")
            }
            Thread.sleep(1000)
        }
        if (waitingForNetwork) {
            waitingForNetwork = false
            publish()
            show("Подключаем VPN…")
        }
    }

    private fun establish(built: JSONObject): ParcelFileDescriptor {
        val inbound = built.getJSONArray("inbounds").getJSONObject(0)
        val builder = Builder().setSession("Ailuni").setMtu(inbound.getInt("mtu"))
            .setUnderlyingNetworks(PhysicalNetworks.select(connectivity)?.let { arrayOf(it) })
        val addresses = inbound.getJSONArray("address")
        for (index in 0 until addresses.length()) {
            val (address, prefix) = addresses.getString(index).split("/")
            // The String overloads fail under Robolectric; these do the same on a device.
            builder.addAddress(InetAddress.getByName(address), prefix.toInt())
            // The config's auto_route: all traffic of the address's family enters the tunnel.
            builder.addRoute(InetAddress.getByName(if (":" in address) "::" else "0.0.0.0"), 0)
        }
        // establish() gives null once the VPN permission has been taken back.
        return builder.establish() ?: throw IllegalStateException(FAILED)
    }

    // A change of the default network while connected: the same checks again, and on failure a
    // reconnect that starts after the node that failed.
    private fun recheck(current: Int) {
        val node = activeNode ?: return
        val built = config ?: return
        if (session != current || state != "connected") return
        val probes = TunnelChecks.collect(outbound(built, node), PhysicalNetworks.select(connectivity), engine.dnsAddress)
        if (session != current) return
        if (TunnelChecks.passed(probes)) return recovery.healthy()
        lastFailed = node
        val delay = recovery.delaySeconds()
        if (!recovery.beginRetry()) return fail(FAILED, "NO_RETRY")
        publish("connecting")
        show("Переподключаем VPN…")
        pending = work.schedule({ connect(current, node) }, delay, TimeUnit.SECONDS)
    }

    private fun fail(text: String, code: String) {
        error = text
        // activeNode stays, so the automatic report names the node that failed.
        ConnectionHistory.add(this, "failed", code, activeNode.orEmpty())
        AutomaticDiagnostics.schedule(this, 5)
        finish()
    }

    // The end of a session, stopped or failed: nothing of the tunnel stays up.
    private fun finish() {
        close()
        if (watching) connectivity.unregisterNetworkCallback(networkChanges)
        watching = false
        waitingForNetwork = false
        publish("disconnected")
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun close() {
        engine.stop()
        tun?.close()
        tun = null
    }

    private fun outbound(config: JSONObject, tag: String): JSONObject {
        val outbounds = config.getJSONArray("outbounds")
        return List(outbounds.length(), outbounds::getJSONObject).first { it.optString("tag") == tag }
    }

    // Every change reaches the tile and the home screen.
    private fun publish(next: String = state) {
        state = next
        sendBroadcast(Intent("app.calderia.android.UPDATE").setPackage(packageName))
    }

    private fun show(text: String) = getSystemService(NotificationManager::class.java).notify(1, notification(text))

    private fun notification(text: String): Notification {
        // Creating a channel that exists only renames it, so the name follows the country setting.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("vpn", InterfaceLanguage.notification(this, "VPN-подключение"), NotificationManager.IMPORTANCE_LOW),
        )
        return Notification.Builder(this, "vpn")
            .setSmallIcon(R.drawable.ic_vpn_tile)
            .setContentTitle("Ailuni")
            .setContentText(InterfaceLanguage.notification(this, text))
            .setOngoing(true)
            .build()
    }
}
