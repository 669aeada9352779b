/*
 * Robolectric tests of the report, update and dashboard actions on the home screen, and of the
 * report sent after a failed connect in CaldeRiaService. Before each test an account is saved and
 * Build.SUPPORTED_ABIS is overwritten by reflection. Afterwards the proxy bypass property, the
 * remembered service origin and the ABI list are put back, since all three are process-wide and
 * would carry into the next test. Sent reports are checked by reading the JSON files found under
 * the directory named by the stub.state system property.
 */
package app.calderia.android

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Captured at construction, before signIn replaces it, so reset can restore the real list.
     */
    private val abis = Build.SUPPORTED_ABIS

    @Before
    fun signIn() {
        awaitStandIn()
        AccountStore(app).save("K7P2-9QXM-4TRD", "RV-U-EF76F6CECD")
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("arm64-v8a"))
    }

    @After
    fun reset() {
        System.clearProperty("http.nonProxyHosts")
        // ServiceApi.request remembers whichever origin answered, so a test that fell through to
        // another origin would otherwise leave it in place.
        ServiceEndpoints.remember(ServiceEndpoints.primary)
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", abis)
    }

    /**
     * A report's number is its file name under reports/.
     */
    private fun report(name: String) = File(System.getProperty("stub.state"), "reports/$name.json")

    /**
     * Null when no dialog has been shown.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    private fun title() = dialog()?.let { shadowOf(it).title.toString() }

    // "Отправить отчёт" on the home screen, confirmed; gives the dialog that ends it.
    private fun sendFromHomeScreen(): AlertDialog {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        clickText(activity, "Отправить отчёт")
        // Confirms the send in the dialog the click opened.
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Ends on either the sent or the kept title; the caller checks which one it got.
        pollUntil(60) { title() in listOf("Отчёт отправлен", "Сохранённый отчёт") }
        return dialog()!!
    }

    @Test
    fun reportShowsItsNumberAndReachesTheService() {
        val done = sendFromHomeScreen()
        assertEquals("Отчёт отправлен", title())
        // The number is the message with its fixed prefix removed.
        val number = shadowOf(done).message.toString().removePrefix("Номер отчёта: ")
        assertEquals("android", JSONObject(report(number).readText()).getJSONObject("report").getString("platform"))
    }

    @Test
    fun reportThatCantBeSentIsKept() {
        // Both origins are then dialled directly on 127.0.0.1:443, where nothing listens.
        System.setProperty("http.nonProxyHosts", "api.service.example|service.example")
        val kept = sendFromHomeScreen()
        assertEquals("Отчёт сохранён на телефоне. Его можно скопировать и отправить в поддержку.", shadowOf(kept).message.toString())
        // The kept dialog's positive button copies the report to the clipboard.
        kept.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        pollUntil { clipboard.primaryClip != null }
        val copied = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // The copied text is the report JSON itself, holding a report key.
        assertTrue(JSONObject(copied).has("report"))
    }

    @Test
    fun failedConnectSendsAnAutomaticReport() {
        // pl-1's exit check fails, so the connect ends failed (VpnConnectionTest).
        app.getSharedPreferences("settings", 0).edit().putString("serverId", "pl-1").commit()
        val start = Intent(app, CaldeRiaService::class.java).setAction("app.calderia.android.START_PROFILE")
        val service = Robolectric.buildService(CaldeRiaService::class.java, start).create().startCommand(0, 1)
        // Polls up to 90 s until the last diagnostics event is sent; length() > 0 guards the empty
        // list.
        pollUntil(90) { AutomaticDiagnostics.snapshot(app).let { it.length() > 0 && it.getJSONObject(it.length() - 1).optString("event") == "sent" } }
        service.destroy()
        assertEquals("Не удалось подключить VPN.", CaldeRiaService.error)
        val events = AutomaticDiagnostics.snapshot(app)
        // The code of that last event names a report file that exists.
        assertTrue(report(events.getJSONObject(events.length() - 1).getString("code")).exists())
    }

    // "Обновления" on a freshly opened home screen.
    private fun checkUpdates() = clickText(Robolectric.buildActivity(MainActivity::class.java).setup().get(), "Обновления")

    @Test
    fun updateCheck() {
        checkUpdates()
        // With the default installed version, the arm64-v8a check offers an update.
        pollUntil { title() == "Доступна Ailuni 1.4.0" }

        // An installed versionCode of 140 makes the same check report the current version.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply { versionCode = 140; longVersionCode = 140 }
        checkUpdates()
        pollUntil { "Установлена актуальная версия." in toastText() }

        // With only x86_64 supported, the check points to the website instead.
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("x86_64"))
        checkUpdates()
        pollUntil { "Для этого устройства обновление пока доступно только на сайте." in toastText() }
    }

    @Test
    fun dashboardOpensInTheBrowser() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        clickText(activity, "Личный кабинет")
        pollUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The dashboard opens in the browser as a plain address, with no token in it.
        assertEquals("https://service.example/ru/cabinet/", opened.dataString)
    }
}
