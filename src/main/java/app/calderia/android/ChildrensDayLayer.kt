/*
 * Draws holiday artwork and keeps a separate controls layer that holds an image button and a
 * pill-shaped text notice. The artwork superclass reports a placement rectangle through
 * onPlacementsChanged. A null rectangle hides the button; any other rectangle is applied by a
 * posted runnable. Tapping the button fades the notice in, and it fades out after a timeout
 * adjusted for accessibility. controls is never added to this view, so the host attaches it and
 * calls syncVisibility after changing this view's visibility.
 */
package app.calderia.android

import android.content.Context
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

/** Draws holiday artwork over the home screen with a tappable signal button that shows a short notice. */
internal class ChildrensDayLayer(context: Context) : HolidayArtworkView(context) {
    val controls = FrameLayout(context)
    private val signal = ImageButton(context).apply {
        setBackgroundColor(Color.TRANSPARENT)
        setImageResource(R.drawable.television_signal)
        scaleType = ImageView.ScaleType.FIT_CENTER
        setPadding(0, 0, 0, 0)
        // The button shows only an image, so this translated text is what screen readers announce.
        contentDescription = InterfaceLanguage.translate(context, "Всемирный день телевидения")
        setOnClickListener {
            showNotice(InterfaceLanguage.translate(context, "21 ноября отмечается Всемирный день телевидения."))
        }
    }
    private val notice = TextView(context).apply {
        textSize = 14f
        setTextColor(0xfff5effb.toInt())
        gravity = Gravity.CENTER
        val density = resources.displayMetrics.density
        setPadding((18 * density).toInt(), (14 * density).toInt(), (18 * density).toInt(), (14 * density).toInt())
        background = GradientDrawable().apply {
            setColor(0xe83d3349.toInt())
            cornerRadius = 20 * density
            setStroke(density.toInt(), 0x24d8c7ee)
        }
        // The notice ignores touches and focus, and its polite live region lets screen readers
        // read new text when it appears.
        visibility = View.GONE
        isClickable = false
        isFocusable = false
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    /**
     * The view is set to GONE only after the 220 ms fade ends, so it no longer takes space.
     */
    private val dismissNotice = Runnable {
        notice.animate().alpha(0f).setDuration(220).withEndAction { notice.visibility = View.GONE }.start()
    }

    init {
        visibility = View.GONE
        controls.visibility = View.GONE
        // The artwork itself is hidden from accessibility, and only the controls layer exposes
        // content.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        signal.visibility = View.GONE
        // The button starts at zero size until a placement arrives.
        controls.addView(signal, FrameLayout.LayoutParams(0, 0))
        controls.addView(notice, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.CENTER_HORIZONTAL,
        ))
        // Both lambdas below capture this variable, which holds the latest rectangle.
        var placement: RectF? = null
        val positionSignal = Runnable {
            // If the placement was cleared before the posted runnable ran, it does nothing.
            val p = placement ?: return@Runnable
            val next = FrameLayout.LayoutParams(p.width().toInt(), p.height().toInt()).apply {
                leftMargin = p.left.toInt()
                topMargin = p.top.toInt()
            }
            val old = signal.layoutParams as FrameLayout.LayoutParams
            // New params are assigned only when geometry changed, which avoids a needless layout
            // request.
            if (next.width != old.width || next.height != old.height || next.leftMargin != old.leftMargin || next.topMargin != old.topMargin) {
                signal.layoutParams = next
            }
            signal.visibility = View.VISIBLE
        }
        // Any pending runnable is removed first, so only the newest placement is applied, and only
        // once.
        onPlacementsChanged = {
            placement = it
            if (it == null) signal.visibility = View.GONE
            controls.removeCallbacks(positionSignal)
            if (it != null) controls.post(positionSignal)
        }
        controls.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val margin = (20 * resources.displayMetrics.density).toInt()
            notice.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.CENTER_HORIZONTAL,
            ).apply {
                leftMargin = margin
                rightMargin = margin
                bottomMargin = (controls.height * 0.18).toInt()
            }
            // The artwork is redrawn for the new size.
            refreshArtwork()
        }
    }

    /**
     * The pending dismissal and any running fade are cancelled so neither can hide or change the
     * notice later.
     */
    fun hideNotice() {
        notice.removeCallbacks(dismissNotice)
        notice.animate().cancel()
        notice.visibility = View.GONE
    }

    fun showNotice(message: String) {
        // Clearing the previous notice first means repeated taps restart both the fade and the
        // timer.
        hideNotice()
        notice.text = message
        notice.alpha = 0f
        notice.visibility = View.VISIBLE
        notice.animate().alpha(1f).setDuration(220).start()
        val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        // From API 29 the system may lengthen the 3.5 s default to match the user's accessibility
        // settings.
        val timeout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) manager.getRecommendedTimeoutMillis(3_500, AccessibilityManager.FLAG_CONTENT_TEXT) else 3_500
        notice.postDelayed(dismissNotice, timeout.toLong())
    }

    fun syncVisibility() {
        controls.visibility = visibility
        // Hiding the layer also removes any visible notice.
        if (visibility != View.VISIBLE) hideNotice()
    }
}
