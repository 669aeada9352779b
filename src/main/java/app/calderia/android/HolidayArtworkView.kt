/*
 * Draws a background bitmap scaled to cover the view, and works out where a piece of artwork would
 * fit in the gap between the brand/partner block and the power button. The result goes to
 * onPlacementsChanged as a rectangle in this view's coordinates, or null when there is no room.
 * The rectangle is recomputed when the view resizes, when any bound view's layout changes, and
 * once after bindContent.
 */
package app.calderia.android

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.max
import kotlin.math.min

open class HolidayArtworkView(context: Context) : View(context) {
    private val backdrop = BitmapFactory.decodeResource(
        resources,
        R.drawable.television_background,
    )
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private var content: Map<String, View> = emptyMap()

    /**
     * Receives the artwork rectangle, or null when it should not be shown; it may be called many
     * times with the same value.
     */
    var onPlacementsChanged: (RectF?) -> Unit = {}
    private val layoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
        refreshArtwork()
    }

    fun bindContent(views: Map<String, View>) {
        // The listener is detached from the previous views first, so views that were replaced stop
        // triggering recalculation.
        content.values.forEach { it.removeOnLayoutChangeListener(layoutListener) }
        content = views.filterKeys { it in setOf("brand", "partner", "power") }
        content.values.forEach { it.addOnLayoutChangeListener(layoutListener) }
        // Posting waits until the bound views have been laid out, since their positions are
        // needed.
        post { refreshArtwork() }
    }

    // Fits the artwork between the brand/partner block and the power button, or reports null when it doesn't fit.
    fun refreshArtwork() {
        val density = resources.displayMetrics.density
        val origin = IntArray(2).also(this::getLocationInWindow)
        // Converts a view's window position into this view's coordinates; hidden or zero-sized
        // views give null.
        fun bounds(key: String): RectF? {
            val view = content[key]
                ?.takeIf { it.isShown && it.width > 0 && it.height > 0 } ?: return null
            val location = IntArray(2).also(view::getLocationInWindow)
            return RectF(
                (location[0] - origin[0]).toFloat(),
                (location[1] - origin[1]).toFloat(),
                (location[0] - origin[0] + view.width).toFloat(),
                (location[1] - origin[1] + view.height).toFloat(),
            )
        }

        val power = bounds("power")
        val brand = bounds("brand")
        if (!isShown || power == null || brand == null) {
            onPlacementsChanged(null); return
        }
        // Without a partner view the brand bottom alone marks the top of the gap.
        val navigationBottom = maxOf(brand.bottom, bounds("partner")?.bottom ?: 0f)
        val available = power.top - navigationBottom
        if (available < 60 * density || power.width() < 48 * density) {
            onPlacementsChanged(null); return
        }
        // Example at density 2 with power top 600, power width 300 and navigation bottom 300:
        // available is 300, width is min(356, 180, 538.2) = 180, height is 180/1.95 ≈ 92.3 raised
        // to 96, and top is 300 + (300 - 96) / 2 = 402.
        val width = min(178 * density, min(power.width() * .6f,
            (available - 12 * density) * 1.95f))
        val height = (width / 1.95f).coerceAtLeast(48 * density)
        val left = power.centerX() - width / 2
        val artworkTop = navigationBottom + (available - height) / 2
        onPlacementsChanged(
            if (artworkTop >= 16 * density && artworkTop + height <= getHeight() - 20 * density)
                RectF(left, artworkTop, left + width, artworkTop + height) else null,
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        refreshArtwork()
    }

    override fun onDraw(canvas: Canvas) {
        // Taking the larger scale fills the view and crops the overflow; a 1920x1080 bitmap in a
        // 1080x1920 view scales by about 1.78 to 3413 wide, so left is about -1166.
        val scale = max(width / backdrop.width.toFloat(), height / backdrop.height.toFloat())
        val scaledWidth = backdrop.width * scale
        val scaledHeight = backdrop.height * scale
        val left = (width - scaledWidth) / 2f
        val top = (height - scaledHeight) / 2f
        canvas.drawBitmap(
            backdrop,
            null,
            RectF(left, top, left + scaledWidth, top + scaledHeight),
            paint,
        )
    }
}
