/*
 * Shows a themed in-app notice as a popup at the top right of an activity window, with an icon,
 * the message text and a close button. `show` trims the text and drops blank input, then does all
 * remaining work in a block posted to the main looper. There it checks that the activity and host
 * view are still usable, translates the text for the saved language and skips a repeat of the same
 * text within 1.5 seconds. It then builds the views, dismisses any earlier popup and shows the new
 * one, which closes itself after a timeout. The fields `current`, `lastMessage` and `shownAt` hold
 * the state shared between calls and are only read or written inside main-thread posts.
 */
package app.calderia.android

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * Shows a short, dismissible message in a popup near the top of the activity window.
 */
object AppToast {
    /**
     * Every UI step goes through this main-looper handler, so `show` may be called from any thread
     * and the shared fields below are only touched on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The popup most recently shown; it is cleared by its own dismiss listener only while it is
     * still the current one.
     */
    private var current: PopupWindow? = null
    /**
     * Updated only after a popup really appears, so a failed attempt does not block a retry of the
     * same text.
     */
    private var lastMessage: String = ""
    private var shownAt: Long = 0L

    fun show(activity: Activity, value: String?, error: Boolean = true, anchor: View? = null) {
        // Null or whitespace-only input returns before anything is posted; for example, "  " trims
        // to empty.
        val message = value?.trim()?.takeIf { it.isNotEmpty() } ?: return
        main.post {
            // The activity can finish between the call and the moment the posted block runs.
            if (activity.isFinishing || activity.isDestroyed) return@post
            val host = anchor ?: activity.window.decorView
            if (!host.isAttachedToWindow) return@post
            val now = SystemClock.uptimeMillis()
            val preferences = activity.getSharedPreferences("settings", Context.MODE_PRIVATE)
            val interfaceLanguage = preferences.getString("language", "ru")
            // Translation runs before the duplicate check, so the check compares the displayed
            // text.
            val visibleMessage = InterfaceLanguage.translate(interfaceLanguage, message)
            // The same message is not repeated within 1.5 seconds.
            if (visibleMessage == lastMessage && now - shownAt < 1_500L) return@post
            val density = activity.resources.displayMetrics.density
            val dark = preferences.getString("theme", "light") == "dark"
            val background = Color.parseColor(
                if (error) (if (dark) "#160b0b" else "#fdeded")
                else (if (dark) "#071318" else "#e5f6fd")
            )
            val foreground = Color.parseColor(
                if (error) (if (dark) "#f4c7c7" else "#5f2120")
                else (if (dark) "#b8e7fb" else "#014361")
            )
            val accent = Color.parseColor(
                if (error) (if (dark) "#f44336" else "#d32f2f")
                else (if (dark) "#29b6f6" else "#0288d1")
            )
            val shape = GradientDrawable().apply {
                cornerRadius = dp(density, 6).toFloat()
                setColor(background)
            }
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(density, 16), dp(density, 6), dp(density, 8), dp(density, 6))
                accessibilityLiveRegion = if (error) View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE
                    else View.ACCESSIBILITY_LIVE_REGION_POLITE
            }
            val indicator = TextView(activity).apply {
                text = if (error) "!" else "i"
                setTextColor(accent)
                textSize = 14f
                gravity = Gravity.CENTER
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                this.background = GradientDrawable().apply {
                    this.shape = GradientDrawable.OVAL
                    setStroke(dp(density, 2), accent)
                }
            }
            val label = TextView(activity).apply {
                text = visibleMessage
                textSize = 14f
                setTextColor(foreground)
                setPadding(dp(density, 12), dp(density, 8), dp(density, 12), dp(density, 8))
            }
            val close = TextView(activity).apply {
                text = "\u00d7"
                contentDescription = InterfaceLanguage.translate(interfaceLanguage, "Закрыть уведомление")
                gravity = Gravity.CENTER
                textSize = 24f
                setTextColor(foreground)
                isFocusable = true
            }
            row.addView(indicator, LinearLayout.LayoutParams(dp(density, 22), dp(density, 22)))
            row.addView(label, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(close, LinearLayout.LayoutParams(dp(density, 44), dp(density, 44)))

            val visibleFrame = Rect()
            host.getWindowVisibleDisplayFrame(visibleFrame)
            // The width is capped at 400 dp, leaving 16 dp on each side; at density 2 with a 1080
            // px frame, this gives min(800, 1016) = 800 px. A frame narrower than 32 dp makes the
            // width non-positive.
            val width = minOf(dp(density, 400), visibleFrame.width() - dp(density, 32))
            if (width <= 0) return@post
            // `lateinit` lets the close listener and the timeout lambda refer to the popup that is
            // being created.
            lateinit var popup: PopupWindow
            popup = PopupWindow(row, width, ViewGroup.LayoutParams.WRAP_CONTENT, false).apply {
                setBackgroundDrawable(shape)
                elevation = dp(density, 6).toFloat()
                inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
            }
            close.setOnClickListener { popup.dismiss() }
            // The earlier popup's listener still sees itself as current, so it clears `current`
            // before the new popup is assigned.
            current?.dismiss()
            try {
                // The y offset is 60 dp minus the frame top, with a floor of 8 dp; at density 2
                // with a top of 48 px, this gives 72 px, and with a top of 200 px it gives 16 px.
                popup.showAtLocation(
                    host,
                    Gravity.TOP or Gravity.RIGHT,
                    dp(density, 16),
                    maxOf(dp(density, 8), dp(density, 60) - visibleFrame.top)
                )
            } catch (e: WindowManager.BadTokenException) {
                // The window token is no longer valid, so the state stays unchanged and no timeout
                // is scheduled.
                return@post
            }
            lastMessage = visibleMessage
            shownAt = now
            current = popup
            // The identity check stops a late dismissal of a replaced popup from clearing the
            // newer one.
            popup.setOnDismissListener { if (current === popup) current = null }
            // Errors stay on screen longer than other messages.
            main.postDelayed({ if (current === popup) popup.dismiss() }, if (error) 8_000L else 5_000L)
        }
    }

    /**
     * The value is rounded to the nearest pixel, so 16 dp at density 2.625 gives 42 px.
     */
    private fun dp(density: Float, value: Int): Int = (value * density).roundToInt()
}
