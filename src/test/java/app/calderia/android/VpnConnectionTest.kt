/*
 * Drives CaldeRiaService under Robolectric with its START_PROFILE and STOP intents. It watches the
 * service's static fields (state, activeNode, activeTransport, error, waitingForNetwork) by
 * polling until they change. Each test builds the service through start, which keeps the
 * controller so that stop can send STOP to the same instance. The server used comes from the
 * "settings" preferences, and failures are read back through TunnelChecks.failures and
 * AutomaticDiagnostics.snapshot.
 */
package app.calderia.android

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnConnectionTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val connectivity get() = app.getSystemService(ConnectivityManager::class.java)
    private var service: ServiceController<CaldeRiaService>? = null

    // Signed in as AccountStore keeps it, with the stand-in's account (stubs/server/data.json),
    // and the VPN permission granted.
    @Before
    fun signIn() {
        // Robolectric's VpnService.prepare then returns null, which Android uses to mean no
        // consent screen is needed.
        ShadowVpnService.setPrepareResult(null)
        app.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("access", "K7P2-9QXM-4TRD").commit()
    }

    // The state is the process's, so every test ends disconnected.
    @After
    fun stop() {
        // With no controller the ?. calls skip the STOP, yet the poll still requires the service
        // to be disconnected.
        service?.withIntent(intent("app.calderia.android.STOP"))?.startCommand(0, 99)
        pollUntil { CaldeRiaService.state == "disconnected" }
        service?.destroy()
    }

    private fun intent(action: String) = Intent(app, CaldeRiaService::class.java).setAction(action)

    private fun start(intent: Intent = intent("app.calderia.android.START_PROFILE")) {
        service = Robolectric.buildService(CaldeRiaService::class.java, intent).create().startCommand(0, 1)
    }

    private fun settings() = app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()

    @Test
    fun tileConnectsAndDisconnects() {
        // The tile is only created; its click starts the service rather than connecting by itself,
        // so the test takes the recorded intent and delivers it.
        val tile = Robolectric.buildService(VpnTileService::class.java).create().get()
        tile.onClick()
        val connect = shadowOf(app).nextStartedService
        assertEquals("app.calderia.android.START_PROFILE", connect.action)
        start(connect)
        pollUntil { CaldeRiaService.state == "connected" }
        assertEquals("reality-tcp", CaldeRiaService.activeTransport)
        tile.onClick()
        val stop = shadowOf(app).nextStartedService
        assertEquals("app.calderia.android.STOP", stop.action)
        // A second click while connected asks for STOP; startId 2 follows the 1 that start used.
        service!!.withIntent(stop).startCommand(0, 2)
        pollUntil { CaldeRiaService.state == "disconnected" }
        assertNull(CaldeRiaService.error)
        assertNull(CaldeRiaService.activeNode)
    }

    @Test
    fun failedCheckMovesToTheNextNode() {
        // pl-1's exit address is not the one the checks see.
        settings().putString("serverId", "country-pl").commit()
        start()
        pollUntil { CaldeRiaService.state == "connected" }
        // pl-1 fails its check, so the service connects through pl-2, and the first recorded
        // failure names pl-1.
        assertEquals("pl-2", CaldeRiaService.activeNode)
        assertEquals("pl-1", TunnelChecks.failures(app).getJSONObject(0).getString("node"))
    }

    @Test
    fun failedRecheckReconnectsFromTheNextNode() {
        start()
        pollUntil { CaldeRiaService.state == "connected" }
        val first = CaldeRiaService.activeNode
        // The service registers its network callback just after it publishes "connected".
        val serviceCallbacks = { shadowOf(connectivity).networkCallbacks.filter { it.javaClass.name.startsWith(CaldeRiaService::class.java.name) } }
        pollUntil { serviceCallbacks().isNotEmpty() }
        val port = System.getProperty("https.proxyPort")
        // With the proxy gone, the tunnel's exit can't be reached and the re-check fails.
        System.setProperty("https.proxyPort", "1")
        try {
            // Calling onAvailable by hand makes the service re-check the tunnel as if the network
            // had come back.
            serviceCallbacks().forEach { it.onAvailable(connectivity.activeNetwork!!) }
            pollUntil { CaldeRiaService.state == "connecting" }
        } finally {
            // Restored in finally, so a timeout above doesn't leave later tests and awaitStandIn
            // pointing at port 1.
            System.setProperty("https.proxyPort", port)
        }
        pollUntil { CaldeRiaService.state == "connected" }
        assertNotEquals(first, CaldeRiaService.activeNode)
    }

    @Test
    fun withoutAnAccountItFails() {
        // Clearing the account preferences undoes signIn for this test only.
        app.getSharedPreferences("account", Context.MODE_PRIVATE).edit().clear().commit()
        start()
        pollUntil { CaldeRiaService.state == "disconnected" }
        assertEquals("Сначала войдите в аккаунт.", CaldeRiaService.error)
    }

    @Test
    fun waitsForANetwork() {
        // While the default network is inactive the service waits in connecting; making it active
        // lets it finish.
        shadowOf(connectivity).setDefaultNetworkActive(false)
        start()
        pollUntil { CaldeRiaService.waitingForNetwork }
        assertEquals("connecting", CaldeRiaService.state)
        shadowOf(connectivity).setDefaultNetworkActive(true)
        pollUntil { CaldeRiaService.state == "connected" }
        assertFalse(CaldeRiaService.waitingForNetwork)
    }

    @Test
    fun everyCandidateFailing() {
        // Pinning pl-1, whose check fails, leaves the service no working candidate.
        settings().putString("serverId", "pl-1").commit()
        start()
        pollUntil { CaldeRiaService.state == "disconnected" }
        assertEquals("Не удалось подключить VPN.", CaldeRiaService.error)
        // The newest diagnostics entry, at index length minus one, must record the event
        // scheduled.
        assertEquals("scheduled", AutomaticDiagnostics.snapshot(app).let { it.getJSONObject(it.length() - 1) }.getString("event"))
    }
}
