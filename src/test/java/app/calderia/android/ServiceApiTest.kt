package app.calderia.android

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.IOException
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceApiTest {
    private val api = ServiceApi(RuntimeEnvironment.getApplication())

    @Before
    fun ready() = awaitStandIn()

    @After
    fun reset() {
        System.clearProperty("http.nonProxyHosts")
        // The preference is the process's; later tests start with the primary first.
        ServiceEndpoints.remember(ServiceEndpoints.primary)
    }

    private fun failure(path: String, code: String) =
        try { api.request(path, code); null } catch (e: IOException) { e.message }

    @Test
    fun fallsBackToTheMirrorAndRemembersIt() {
        // The primary is then dialled directly on 127.0.0.1:443, where nothing listens.
        System.setProperty("http.nonProxyHosts", "api.service.example")
        assertEquals("RV-U-EF76F6CECD", api.request("account", "K7P2-9QXM-4TRD").getJSONObject("account").getString("id"))
        assertEquals(ServiceEndpoints.mirror, ServiceEndpoints.origins().first())
    }

    @Test
    fun failuresCarryTheUsersText() {
        assertEquals("Сервис больше не принимает сохранённый доступ. Войдите снова, чтобы восстановить подключение.",
            failure("account", "AAAA-BBBB-CCCC"))
        assertEquals(InterfaceLanguage.apiErrorKey("DEVICE_REVOKED"), failure("account", "R5TJ-6YBE-1KGQ"))
        // An unknown path gets the stand-in's plain-text 404.
        assertEquals("Некорректный ответ сервиса.", failure("no-such-path", "K7P2-9QXM-4TRD"))
    }
}

// Helpers shared with PushNotificationsTest and DiagnosticsTest.

/** The stand-in servers start with the tests and may take a moment to listen. */
internal fun awaitStandIn() = pollUntil(30) { runCatching { Socket("127.0.0.1", System.getProperty("https.proxyPort").toInt()).close() }.isSuccess }

internal fun pollUntil(seconds: Int = 40, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(50)
    }
}

internal fun allViews(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { allViews(view.getChildAt(it)) } else emptyList()

internal fun shownTexts(view: View) = allViews(view).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

/** Clicks the clickable view holding this text: a button, or the row around a title. */
internal fun clickText(activity: Activity, text: String) {
    var view: View = allViews(activity.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == text }
    while (!view.isClickable) view = view.parent as View
    view.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The text of the latest AppToast. */
internal fun toastText() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.let { shownTexts(it.contentView).joinToString(" ") }.orEmpty()
