package app.calderia.android

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.net.Socket
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Helpers that the tests share.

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
