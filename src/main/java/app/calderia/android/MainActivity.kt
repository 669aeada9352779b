/*
 * Builds the home screen in code and starts or stops CaldeRiaService, whose companion state it
 * reads on every refresh. Account, server and report requests go through background(): they run
 * one at a time on a worker thread, and their results return to the UI thread only while the
 * activity still exists. Connecting first asks for VPN consent with VpnService.prepare, then
 * starts the service in the foreground with START_PROFILE. STOP ends it. The AI chat row follows a
 * small state machine in chat, which refresh() advances while a VPN is up.
 */
package app.calderia.android

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowInsets
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.io.File
import java.time.Clock
import java.time.LocalDate
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Home screen: sign-in, the power button and the settings rows, built in code. Everything is
 * rebuilt by render(); UPDATE broadcasts only refresh the status, the button and the AI chat row.
 */
class MainActivity : Activity() {

    /**
     * A single thread, so background jobs run in the order they were submitted; onDestroy
     * interrupts the one running and drops the rest.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Read by every result callback before it touches views or shows dialogs.
     */
    @Volatile private var destroyed = false
    /**
     * Pairs registration in onStart with removal in onStop; unregisterReceiver throws for a
     * receiver that is not registered.
     */
    private var listening = false
    private lateinit var root: FrameLayout
    private lateinit var layer: ChildrensDayLayer
    private lateinit var content: LinearLayout
    /**
     * Null on the sign-in screen; refresh() returns at once when power is null.
     */
    private var power: PowerButton? = null
    private var status: TextView? = null
    private var chatValue: TextView? = null
    // VPN_REQUIRED also means "not checked yet": a VPN coming up starts a new check.
    private var chat = AIChatAvailability.VPN_REQUIRED

    /**
     * Registered without a handler, so onReceive runs on the main thread and may touch views.
     */
    private val updates = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = refresh()
    }

    private fun settings() = getSharedPreferences("settings", MODE_PRIVATE)

    /**
     * Every user-facing string goes through this with its Russian text as the key.
     */
    private fun tr(value: String) = InterfaceLanguage.translate(this, value)

    // Any stored theme other than "dark" is light, as in AIChatActivity.
    private fun light() = settings().getString("theme", "light") != "dark"

    /**
     * Read when a view is built, so a theme change only shows after render().
     */
    private fun textColor() = Color.parseColor(if (light()) "#302d3a" else "#f3f1f9")

    /**
     * Uses the companion clock, so tests can pin the date; true only on 21 November in the clock's
     * zone.
     */
    private fun holiday() = LocalDate.now(clock).let { it.monthValue == 11 && it.dayOfMonth == 21 }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        root = FrameLayout(this)
        // On API 35 and later the root pads itself for the system bars, cutout and keyboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Bottom padding takes the larger of the nav bar and the keyboard; with a 48 px bar
            // and a 300 px keyboard it is 300.
            root.setOnApplyWindowInsetsListener { view, insets ->
                val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
                val keyboard = insets.getInsets(WindowInsets.Type.ime())
                view.setPadding(bars.left, bars.top, bars.right, maxOf(bars.bottom, keyboard.bottom))
                // The insets are returned unconsumed, so child views still receive them.
                insets
            }
        }
        // The holiday artwork sits behind the scrolling content, and its signal button above it.
        layer = ChildrensDayLayer(this)
        // Child order sets drawing order: the layer first, then the scroll view, then
        // layer.controls on top.
        root.addView(layer, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(16), 0, dp(24)) }
        root.addView(ScrollView(this).apply { addView(content) }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(layer.controls, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(root)
        // Asks for a new insets pass now that the listener is attached.
        root.requestApplyInsets()
        render()
        PushNotifications.refresh(this)
        // The tile's CONNECT action starts a connect on launch; onNewIntent handles it when the
        // activity already exists.
        if (intent?.action == VpnTileService.CONNECT) connect()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps intent pointing at the newest launch rather than the first.
        setIntent(intent)
        if (intent.action == VpnTileService.CONNECT) connect()
    }

    override fun onStart() {
        super.onStart()
        if (!listening) {
            // Not exported, so only broadcasts from inside the app reach it, such as the service's
            // UPDATE.
            ContextCompat.registerReceiver(this, updates, IntentFilter("app.calderia.android.UPDATE"), ContextCompat.RECEIVER_NOT_EXPORTED)
            listening = true
        }
        // Catches up on state changes that happened while the receiver was off.
        refresh()
    }

    override fun onStop() {
        if (listening) {
            unregisterReceiver(updates)
            listening = false
        }
        super.onStop()
    }

    override fun onDestroy() {
        // Results still queued on the UI thread check this flag and are dropped.
        destroyed = true
        // Results already posted to the UI thread are still delivered; the destroyed flag above
        // drops them.
        executor.shutdownNow()
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    private fun render() {
        val light = light()
        val background = Color.parseColor(if (light) "#faf9fc" else "#282731")
        window.statusBarColor = background
        window.navigationBarColor = background
        // Light flags make the system bar icons dark on the light background; 0 keeps them light
        // on dark.
        window.decorView.systemUiVisibility = if (light) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else 0
        root.setBackgroundColor(background)
        // Old views and references are dropped so refresh() never writes to views that are no
        // longer shown.
        content.removeAllViews()
        power = null
        status = null
        chatValue = null
        val brand = LinearLayout(this).apply {
            gravity = Gravity.CENTER
            addView(ImageView(this@MainActivity).apply { setImageResource(R.drawable.ic_brand_mark) }, LinearLayout.LayoutParams(dp(40), dp(40)))
            addView(label("Ailuni", 24f).apply { typeface = Typeface.DEFAULT_BOLD; setPadding(dp(10), 0, 0, 0) })
        }
        content.addView(brand, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        val code = AccountStore(this).load()
        // The holiday look needs both the date and a signed-in account.
        val festive = holiday() && code != null
        layer.visibility = if (festive) View.VISIBLE else View.GONE
        layer.syncVisibility()
        // Without an account only the sign-in form is built, and power stays null.
        if (code == null) {
            signInBlock()
            return
        }
        val button = PowerButton(this, light, television = festive).apply { setOnClickListener { toggle() } }
        // On the holiday the gap above the button leaves room for the artwork between it and the brand.
        content.addView(button, LinearLayout.LayoutParams(dp(240), dp(88)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            topMargin = dp(if (festive) 120 else 32)
        })
        power = button
        status = label("", 15f).apply { gravity = Gravity.CENTER; setPadding(dp(20), dp(12), dp(20), dp(12)) }
        content.addView(status, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        settingRows(code)
        if (festive) layer.bindContent(mapOf("brand" to brand, "power" to button))
        // Fills the new status and chat views at once instead of waiting for a broadcast.
        refresh()
    }

    private fun signInBlock() {
        content.addView(label(tr("Войти по личному коду"), 20f).apply { setPadding(dp(24), dp(32), dp(24), dp(6)) })
        content.addView(label(tr("Используйте код из личного кабинета Ailuni."), 14f).apply { alpha = 0.7f; setPadding(dp(24), 0, dp(24), dp(12)) })
        val field = EditText(this).apply {
            hint = tr("Введите код")
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            isSingleLine = true
            setTextColor(textColor())
            // Masking keeps the RGB and halves the alpha; #302d3a becomes 0x80302d3a.
            setHintTextColor(textColor() and 0x80ffffff.toInt())
        }
        content.addView(field, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { leftMargin = dp(24); rightMargin = dp(24) })
        content.addView(Button(this).apply {
            text = tr("Войти")
            // Trimmed, so spaces around a pasted code are not sent.
            setOnClickListener { signIn(field.text.toString().trim(), this) }
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(dp(24), dp(12), dp(24), 0) })
    }

    private fun signIn(code: String, button: Button) {
        // An empty code is rejected before any request.
        if (code.isEmpty()) {
            AppToast.show(this, "Введите личный код.")
            return
        }
        // Disabled to block duplicate requests; only a failure re-enables it, since success
        // rebuilds the screen.
        button.isEnabled = false
        // A reply without account.id throws, which arrives here as a failure.
        background({ ServiceApi(this).request("account", code).getJSONObject("account").getString("id") }) { result ->
            result.onSuccess { id ->
                AccountStore(this).save(code, id)
                // A new account needs its own chat check, so the state goes back to unchecked.
                chat = AIChatAvailability.VPN_REQUIRED
                render()
                offerNotifications()
            }.onFailure {
                button.isEnabled = true
                // The exception's message is shown, or a general text when it has none.
                AppToast.show(this, it.message ?: "Не удалось выполнить запрос.")
            }
        }
    }

    private fun settingRows(code: String) {
        val prefs = settings()
        // "auto", a country id or a node id; the shown value is chosen by kind below.
        val serverId = prefs.getString("serverId", "auto") ?: "auto"
        val serverValue = when {
            serverId == "auto" -> tr("Автоматически")
            ConnectionProfile.isCountry(serverId) -> countryName(serverId)
            else -> ConnectionProfile.serverName(serverId, prefs.getString("serverName", "").orEmpty())
        }
        row("server", "Сервер", serverValue, chevron = true) {
            // Any state but exactly "disconnected" blocks the choice, connecting and disconnecting
            // included.
            if (CaldeRiaService.state != "disconnected") return@row AppToast.show(this, "Отключи VPN, чтобы выбрать сервер.")
            // The list is read from the saved file on each click.
            val servers = servers()
            choose("Сервер", servers.map { it.second }) { which ->
                val (id, name) = servers[which]
                val edit = prefs.edit().putString("serverId", id)
                // Only a node keeps its saved name; auto and countries are named from their id.
                if (id == "auto" || ConnectionProfile.isCountry(id)) edit.remove("serverName") else edit.putString("serverName", name)
                edit.apply()
                render()
            }
        }
        val modes = listOf("smart" to "Умная защита", "all" to "Полная защита")
        val mode = prefs.getString("mode", "smart")
        // A stored mode that is missing or unknown is shown as smart protection.
        row("shield", "Режим защиты", tr(modes.firstOrNull { it.first == mode }?.second ?: "Умная защита"), chevron = true) {
            choose("Режим защиты", modes.map { tr(it.second) }) { which ->
                if (!prefs.edit().putString("mode", modes[which].first).commit()) AppToast.show(this, "Не удалось сохранить режим защиты.")
                render()
            }
        }
        val countries = listOf("RU" to "Россия", "KZ" to "Казахстан", "OTHER" to "Другая страна")
        // When nothing is saved, the country shown comes from VpnConfiguration.defaultCountry();
        // an unknown value shows as another country.
        val country = prefs.getString("country", VpnConfiguration.defaultCountry())
        row("globe", "Страна использования", tr(countries.firstOrNull { it.first == country }?.second ?: "Другая страна"), chevron = true) {
            if (CaldeRiaService.state != "disconnected") return@row AppToast.show(this, "Отключите VPN, чтобы изменить страну.")
            choose("Страна использования", countries.map { tr(it.second) }) { which ->
                prefs.edit().putString("country", countries[which].first).apply()
                render()
            }
        }
        val language = prefs.getString("language", "ru")
        // Language names are not passed through tr, so each appears in its own script.
        row("globe", "Язык приложения", languages.firstOrNull { it.first == language }?.second ?: "Русский", chevron = true) {
            choose("Язык приложения", languages.map { it.second }) { which ->
                prefs.edit().putString("language", languages[which].first).apply()
                // The rebuild runs every label through tr again under the new setting.
                render()
            }
        }
        val themes = listOf("light" to "Светлая", "dark" to "Тёмная")
        // A theme icon passed in replaces the outline icon, so kind is null here.
        row(null, "Тема", tr(if (light()) "Светлая" else "Тёмная"), chevron = true,
            icon = getDrawable(if (light()) R.drawable.ic_sun else R.drawable.ic_moon)) {
            choose("Тема", themes.map { tr(it.second) }) { which ->
                prefs.edit().putString("theme", themes[which].first).apply()
                render()
            }
        }
        // The value view is kept for refresh(); "" rather than null keeps it attached to the row.
        chatValue = row("chat", "AI-чат", "") {
            // Only AVAILABLE opens the chat; any other state shows its message.
            if (chat == AIChatAvailability.AVAILABLE) {
                startActivity(Intent(this, AIChatActivity::class.java).putExtra("account_id", AccountStore(this).accountId()))
            } else {
                AppToast.show(this, chat.message)
            }
        }
        val accountId = AccountStore(this).accountId().orEmpty()
        // Read at build time; disabling re-renders here, and enabling re-renders from its own
        // callback.
        val notifying = PushNotifications.enabled(this, accountId)
        row("settings", "Уведомления", tr(if (notifying) "Включены" else "Выключены")) {
            if (notifying) {
                PushNotifications.disable(this, code)
                render()
            } else {
                enableNotifications()
            }
        }
        row("people", "Личный кабинет", null) {
            // The URL is fetched on the worker, and browse gets the Result; a failure shows its
            // message.
            background({ ServiceEndpoints.accountURL() }, ::browse)
        }
        row("settings", "Отправить отчёт", null) { sendReport(code) }
        // An unreadable version leaves the row with an empty version number.
        val version = runCatching { AppUpdater(this).current().versionName }.getOrNull().orEmpty()
        // The placeholder is replaced after translation, so each language keeps %@ in its text.
        row("settings", "Обновления", tr("Ailuni · версия %@").replace("%@", version)) { checkUpdates() }
        row("people", "Выйти из аккаунта", null) {
            AlertDialog.Builder(this)
                .setMessage(tr("Выйти из аккаунта и отключить VPN?"))
                .setPositiveButton(tr("Выйти")) { _, _ -> signOut(code) }
                .setNegativeButton(tr("Отмена"), null)
                .show()
        }
    }

    /** One settings row: icon, title, value and, for rows that open a choice, a chevron. */
    private fun row(kind: String?, title: String, value: String?, chevron: Boolean = false, icon: Drawable? = null, action: () -> Unit): TextView {
        // Read once, so the icon, texts and chevron share one color.
        val color = textColor()
        val line = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(20), dp(12), dp(20), dp(12))
            isClickable = true
            setOnClickListener { action() }
        }
        // OutlineIconDrawable draws kind; a null kind passes "".
        line.addView(ImageView(this).apply { setImageDrawable(icon ?: OutlineIconDrawable(dp(22), color, kind.orEmpty())) }, LinearLayout.LayoutParams(dp(22), dp(22)))
        val texts = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14), 0, dp(8), 0) }
        texts.addView(label(tr(title), 16f))
        val valueView = label(value.orEmpty(), 13f).apply { alpha = 0.7f }
        // The value view is always created and returned, but only attached when value is not null.
        if (value != null) texts.addView(valueView)
        // Weight 1 gives the texts the remaining width and pushes the chevron to the end.
        line.addView(texts, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        if (chevron) line.addView(ImageView(this).apply { setImageDrawable(OutlineIconDrawable(dp(18), color, "chevron")) }, LinearLayout.LayoutParams(dp(18), dp(18)))
        content.addView(line, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        return valueView
    }

    private fun label(value: String, size: Float) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(textColor())
    }

    private fun choose(title: String, items: List<String>, chosen: (Int) -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(tr(title))
            .setItems(items.toTypedArray()) { _, which -> chosen(which) }
            .setNegativeButton(tr("Отмена"), null)
            .show()
    }

    /** Runs work off the main thread and hands its result to done on the UI thread, unless the screen is gone. */
    private fun <T> background(work: () -> T, done: (Result<T>) -> Unit) {
        executor.execute {
            // runCatching turns an exception from work into a failed Result instead of killing the
            // worker.
            val result = runCatching(work)
            // Posted even after onDestroy; the flag check drops it then.
            runOnUiThread { if (!destroyed) done(result) }
        }
    }

    private fun browse(result: Result<String>) {
        result.onSuccess { open(it) }.onFailure { AppToast.show(this, it.message) }
    }

    /**
     * Returns false when no app can open the URL, so callers can show their own message.
     */
    private fun open(url: String) = try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        true
    } catch (_: ActivityNotFoundException) {
        false
    }

    /** "auto", each country of the last saved profile, then each of its nodes, as (id, shown name). */
    private fun servers(): List<Pair<String, String>> {
        // A missing or unreadable file gives an empty object, leaving only "auto" in the list.
        val saved = runCatching { JSONObject(File(filesDir, "connection-servers.json").readText()) }.getOrDefault(JSONObject())
        val countries = saved.optJSONObject("_countries") ?: JSONObject()
        // Values of _countries are deduplicated and sorted, so a country shared by several keys
        // appears once.
        val countryIds = countries.keys().asSequence().map(countries::getString).distinct().sorted()
        // Keys starting with "_" are skipped; every other key is a node id mapped to its shown
        // name.
        val nodes = saved.keys().asSequence().filter { !it.startsWith("_") }.map { it to saved.getString(it) }
        // The order here is the order of the dialog items, so servers[which] finds the picked
        // entry.
        return listOf("auto" to tr("Автоматически")) + countryIds.map { it to countryName(it) } + nodes
    }

    // Country names come from the platform's locale data, in the interface language.
    private fun countryName(id: String) = Locale("", id.removePrefix("country-").uppercase(Locale.ROOT))
        .getDisplayCountry(Locale.forLanguageTag(settings().getString("language", "ru") ?: "ru"))

    private fun refresh() {
        // No power button means the sign-in screen, with nothing to update.
        val button = power ?: return
        val state = CaldeRiaService.state
        // Busy while connecting or disconnecting, on only when connected.
        button.updateState(state == "connecting" || state == "disconnecting", state == "connected")
        status?.text = tr(when (state) {
            "connected" -> "VPN подключён"
            "connecting" -> if (CaldeRiaService.waitingForNetwork) "Ожидаем интернет…" else "Подключаем VPN…"
            "disconnecting" -> "Отключаем VPN…"
            else -> CaldeRiaService.error ?: "VPN выключен"
        })
        // Without an account the chat row and the server notice are skipped.
        val code = AccountStore(this).load() ?: return
        val manager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Another app's VPN also lets the chat through.
        @Suppress("DEPRECATION")
        val vpnUp = state == "connected" || manager.allNetworks.any { manager.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true }
        // A down VPN resets the check; an up VPN starts one only from VPN_REQUIRED, so repeated
        // broadcasts while CHECKING start no second one.
        if (!vpnUp) {
            chat = AIChatAvailability.VPN_REQUIRED
        } else if (chat == AIChatAvailability.VPN_REQUIRED) {
            chat = AIChatAvailability.CHECKING
            background({ AIChatSession.availability(code) }) { result ->
                // Dropped when the VPN went down or the account changed meanwhile.
                if (chat == AIChatAvailability.CHECKING && AccountStore(this).load() == code) {
                    // A failed check counts as UNAVAILABLE.
                    chat = result.getOrDefault(AIChatAvailability.UNAVAILABLE)
                    // Shows the result in the chat row.
                    refresh()
                }
            }
        }
        // AVAILABLE shows its own label; every other state shows its message.
        chatValue?.text = tr(if (chat == AIChatAvailability.AVAILABLE) "Доступен" else chat.message)
        // The flag is removed before the toast, so the notice appears once; render() rebuilds the
        // server row with the current setting.
        if (settings().getBoolean("serverSelectionChanged", false)) {
            settings().edit().remove("serverSelectionChanged").apply()
            AppToast.show(this, "Сохранённый сервер больше недоступен. Включён автоматический выбор.")
            render()
        }
    }

    private fun toggle() {
        // A tap while disconnecting does nothing; any other state but connected or connecting
        // connects.
        when (CaldeRiaService.state) {
            "connected", "connecting" -> startService(Intent(this, CaldeRiaService::class.java).setAction("app.calderia.android.STOP"))
            "disconnecting" -> {}
            else -> connect()
        }
    }

    private fun connect() {
        // Also guards the tile's CONNECT, which may arrive while the service is busy.
        if (CaldeRiaService.state != "disconnected") return
        if (AccountStore(this).load() == null) return AppToast.show(this, "Сначала войдите в аккаунт.")
        // prepare() returns null when consent is already given; otherwise its intent opens the
        // system consent screen, answered in onActivityResult.
        val permission = VpnService.prepare(this)
        if (permission != null) startActivityForResult(permission, vpnRequest) else start()
    }

    private fun start() {
        // A foreground start, since the service calls startForeground at once on START_PROFILE.
        startForegroundService(Intent(this, CaldeRiaService::class.java).setAction("app.calderia.android.START_PROFILE"))
    }

    @Deprecated("Activity result callback")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Refused consent starts nothing.
        if (requestCode == vpnRequest && resultCode == RESULT_OK) start()
    }

    private fun offerNotifications() {
        // The offer is only shown when PushNotifications.requestEntry returns true.
        if (!PushNotifications.requestEntry(this)) return
        AlertDialog.Builder(this)
            .setTitle(tr("Уведомления о готовности изображений"))
            .setMessage(tr("Уведомления о готовности фото, даже когда приложение закрыто."))
            .setPositiveButton(tr("Включить")) { _, _ -> enableNotifications() }
            .setNegativeButton(tr("Позже"), null)
            .show()
    }

    private fun enableNotifications() {
        // From Android 13 the runtime permission comes first; a grant comes back here through
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PushNotifications.allowed(this)) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), notificationRequest)
            return
        }
        PushNotifications.enable(this, AccountStore(this).accountId().orEmpty()) { ok ->
            if (destroyed) return@enable
            AppToast.show(this, if (ok) "Уведомления включены." else "Не удалось подключить уведомления. Попробуй снова.", error = !ok)
            render()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != notificationRequest) return
        // An empty result, as from a cancelled request, counts as a refusal.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) enableNotifications()
        else AppToast.show(this, "Разреши уведомления Ailuni в настройках Android.")
    }

    private fun sendReport(code: String) {
        AlertDialog.Builder(this)
            .setTitle(tr("Отправить отчёт об ошибке?"))
            .setMessage(tr("Проверим сеть и VPN и отправим технический отчёт. Без личного кода, email и истории сайтов. Отчёт хранится 7 дней."))
            .setPositiveButton(tr("Отправить")) { _, _ ->
                val progress = AlertDialog.Builder(this)
                    .setTitle(tr("Проверяем соединение"))
                    .setMessage(tr("Это может занять около 30 секунд."))
                    .setCancelable(false)
                    .show()
                // Kept outside the job so a failed upload can still save the collected report; if
                // collecting itself fails, it stays null and empty text is saved.
                var report: JSONObject? = null
                background({
                    report = AndroidDiagnostics.collect(this)
                    ServiceApi(this).request("diagnostics", code, report).getString("id")
                }) { result ->
                    progress.dismiss()
                    result.onSuccess { id ->
                        AlertDialog.Builder(this)
                            .setTitle(tr("Отчёт отправлен"))
                            .setMessage(tr("Номер отчёта: %@").replace("%@", id))
                            .setPositiveButton(tr("Понятно"), null)
                            .show()
                    }.onFailure { keepReport(report?.toString().orEmpty()) }
                }
            }
            .setNegativeButton(tr("Отмена"), null)
            .show()
    }

    // A report that couldn't be sent stays on the phone, so support can still get it by hand.
    private fun keepReport(text: String) {
        // Stored under one key, so each failed report replaces the previous one.
        getSharedPreferences("diagnostics", MODE_PRIVATE).edit().putString("saved", text).apply()
        AlertDialog.Builder(this)
            .setTitle(tr("Сохранённый отчёт"))
            .setMessage(tr("Отчёт сохранён на телефоне. Его можно скопировать и отправить в поддержку."))
            .setPositiveButton(tr("Скопировать")) { _, _ ->
                (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Ailuni", text))
            }
            .setNegativeButton(tr("Закрыть"), null)
            .show()
    }

    private fun checkUpdates() {
        // check() gives null when the installed version is current.
        background({ AppUpdater(this).check() }) { result ->
            result.onSuccess { release ->
                if (release == null) return@onSuccess AppToast.show(this, "Установлена актуальная версия.", error = false)
                AlertDialog.Builder(this)
                    .setTitle(tr("Доступна Ailuni %@").replace("%@", release.version))
                    .setPositiveButton(tr("Скачать обновление")) { _, _ ->
                        if (!open(release.url)) AppToast.show(this, "Не удалось открыть браузер. Скачайте обновление на ailuni.app")
                    }
                    .setNegativeButton(tr("Позже"), null)
                    .show()
            }.onFailure {
                // An IllegalArgumentException's own message is shown; other failures get the
                // general text.
                AppToast.show(this, if (it is IllegalArgumentException) it.message else "Не удалось проверить обновления. Попробуйте позже.")
            }
        }
    }

    private fun signOut(code: String) {
        // STOP is sent only when the service is not already disconnected.
        if (CaldeRiaService.state != "disconnected") {
            startService(Intent(this, CaldeRiaService::class.java).setAction("app.calderia.android.STOP"))
        }
        // Notifications are turned off with the code before the account is cleared.
        PushNotifications.disable(this, code)
        AccountStore(this).clear()
        chat = AIChatAvailability.VPN_REQUIRED
        // With the account cleared, the rebuild shows the sign-in form.
        render()
    }

    /**
     * Truncates: 22 dp at density 2.75 gives 60 px, not 60.5.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    companion object {
        /** The date source for the 21 November artwork; tests set a fixed clock. */
        internal var clock: Clock = Clock.systemDefaultZone()
        // Request codes that tell the VPN consent result apart from the notification permission
        // result.
        private const val vpnRequest = 801
        private const val notificationRequest = 802
        // Language ids stored in settings, each paired with its name in that language.
        private val languages = listOf("ru" to "Русский", "en" to "English", "kk" to "Қазақша", "ka" to "ქართული", "hy" to "Հայերեն")
    }
}
