/*
 * Quick Settings tile that mirrors and toggles the VPN service state. While the tile is listening,
 * a non-exported receiver for the update broadcast is registered, and each broadcast or listening
 * start redraws the tile from CaldeRiaService's state, waitingForNetwork and error. A click stops
 * a connected or connecting service and is ignored while disconnecting. Otherwise it starts the
 * service directly, or opens MainActivity with CONNECT when no account or VPN permission is
 * available.
 */
package app.calderia.android

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import androidx.core.content.ContextCompat

class VpnTileService : TileService() {
    /**
     * Keeps the receiver from being registered or unregistered twice across repeated listening
     * calls.
     */
    private var listening = false

    private val updates = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = refresh()
    }

    override fun onStartListening() {
        super.onStartListening()
        if (!listening) {
            ContextCompat.registerReceiver(this, updates, IntentFilter("app.calderia.android.UPDATE"), ContextCompat.RECEIVER_NOT_EXPORTED)
            listening = true
        }
        refresh()
    }

    override fun onStopListening() {
        if (listening) {
            unregisterReceiver(updates)
            listening = false
        }
        super.onStopListening()
    }

    private fun refresh() {
        // Nothing is drawn when qsTile is null.
        val tile = qsTile ?: return
        tile.label = "Ailuni"
        tile.icon = Icon.createWithResource(this, R.drawable.ic_vpn_tile)
        val state = CaldeRiaService.state
        // Disconnecting shows the tile as unavailable, while connecting is drawn inactive and is
        // told apart only by its subtitle.
        tile.state = when (state) {
            "connected" -> Tile.STATE_ACTIVE
            "disconnecting" -> Tile.STATE_UNAVAILABLE
            else -> Tile.STATE_INACTIVE
        }
        val subtitle = when (state) {
            "connected" -> "Подключён"
            "connecting" -> if (CaldeRiaService.waitingForNetwork) "Ожидаем интернет" else "Подключение…"
            "disconnecting" -> "Отключение…"
            else -> if (CaldeRiaService.error != null) "Ошибка подключения" else "Выключен"
        }
        // The subtitle needs API 29, but the content description carries it on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) tile.subtitle = subtitle
        tile.contentDescription = "Ailuni: $subtitle"
        tile.updateTile()
    }

    override fun onClick() {
        super.onClick()
        // On a locked device, the toggle runs only after the user unlocks.
        if (isLocked) unlockAndRun(::toggle) else toggle()
    }

    private fun toggle() {
        when (CaldeRiaService.state) {
            "connected", "connecting" -> {
                startService(Intent(this, CaldeRiaService::class.java).setAction("app.calderia.android.STOP"))
                refresh(); return
            }
            "disconnecting" -> return
        }
        // Any exception while loading the account counts as having no account.
        val canConnect = runCatching { AccountStore(this).load() != null }.getOrDefault(false)
        // prepare returns null only when VPN permission is already granted.
        if (canConnect && VpnService.prepare(this) == null) {
            startForegroundService(Intent(this, CaldeRiaService::class.java).setAction("app.calderia.android.START_PROFILE"))
        } else {
            // Without an account or VPN permission the app has to be opened to connect
            val launch = Intent(this, MainActivity::class.java)
                .setAction(CONNECT)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // From API 34 startActivityAndCollapse takes a PendingIntent; the fixed request code
            // 20 with UPDATE_CURRENT reuses the same slot on every launch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startActivityAndCollapse(
                PendingIntent.getActivity(this, 20, launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
            ) else @Suppress("DEPRECATION") startActivityAndCollapse(launch)
        }
        // Redraws at once with the service's current state; later changes arrive through the
        // update broadcast.
        refresh()
    }

    companion object { const val CONNECT = "app.calderia.android.TILE_CONNECT" }
}
