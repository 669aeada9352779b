/*
 * Draws one of several named outline icons as rounded strokes on a 24x24 unit grid, scaled to the
 * bounds set by the host. One stroke paint is built from the tint and shared by every shape, and
 * setAlpha and setColorFilter change it in place and then redraw. In draw, the kind string decides
 * which shapes go straight onto the canvas and which are collected into one path that is stroked
 * at the end. An unknown kind leaves the path empty, so nothing is drawn.
 */
package app.calderia.android

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/** Small stroked line icons drawn on a 24x24 grid. */
internal class OutlineIconDrawable(
    private val pixels: Int,
    private val tint: Int,
    private val kind: String,
) : Drawable() {

    /**
     * Stroke width is in grid units, so it grows with the scale in draw: at 48x48 bounds the lines
     * are 3.2 px wide. Round caps also make the drawPoint calls in the server icon show as round
     * dots.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = tint
        style = Paint.Style.STROKE
        strokeWidth = 1.6f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * The same pixel count is used for both sides, so the icon asks for a square box, but draw
     * still stretches to fit bounds that are not square.
     */
    override fun getIntrinsicWidth(): Int = pixels

    override fun getIntrinsicHeight(): Int = pixels

    /**
     * This replaces the alpha of the tint colour instead of multiplying it.
     */
    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * The strokes cover only part of the bounds, and anti-aliased edges are partly transparent.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun draw(canvas: Canvas) {
        // This save is matched by the final restore, or by the early restore in the chevron
        // branch, so the translate and scale never reach the caller's canvas.
        canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // Each axis is scaled on its own: for 48x24 bounds x is doubled and y stays at 1, which
        // squashes the icon.
        val scale = bounds.width() / 24f
        canvas.scale(scale, bounds.height() / 24f)
        val path = Path()
        when (kind) {
            "people" -> {
                canvas.drawCircle(8f, 7f, 3f, paint)
                canvas.drawCircle(17f, 8f, 2.5f, paint)
                path.moveTo(2f, 21f)
                path.lineTo(2f, 18f)
                path.cubicTo(2f, 11f, 14f, 11f, 14f, 18f)
                path.lineTo(14f, 21f)
                path.moveTo(17f, 14f)
                path.cubicTo(22f, 14f, 22f, 18f, 22f, 21f)
            }
            "server" -> {
                canvas.drawRoundRect(3f, 3f, 21f, 10f, 3f, 3f, paint)
                canvas.drawRoundRect(3f, 14f, 21f, 21f, 3f, 3f, paint)
                canvas.drawPoint(17f, 6.5f, paint)
                canvas.drawPoint(17f, 17.5f, paint)
            }
            "shield" -> {
                path.moveTo(12f, 3f)
                path.lineTo(20f, 6f)
                path.lineTo(20f, 12f)
                path.cubicTo(20f, 17f, 12f, 21f, 12f, 21f)
                path.cubicTo(12f, 21f, 4f, 17f, 4f, 12f)
                path.lineTo(4f, 6f)
                path.close()
                path.moveTo(8f, 12f)
                path.lineTo(11f, 15f)
                path.lineTo(16f, 9f)
            }
            "bolt" -> {
                path.moveTo(13f, 2f)
                path.lineTo(4f, 14f)
                path.lineTo(11f, 14f)
                path.lineTo(10f, 22f)
                path.lineTo(20f, 9f)
                path.lineTo(13f, 9f)
                path.close()
            }
            "chat" -> {
                path.moveTo(5f, 4f)
                path.lineTo(19f, 4f)
                path.quadTo(21f, 4f, 21f, 6f)
                path.lineTo(21f, 16f)
                path.quadTo(21f, 18f, 19f, 18f)
                path.lineTo(11f, 18f)
                path.lineTo(5f, 21f)
                path.lineTo(5f, 18f)
                path.quadTo(3f, 18f, 3f, 16f)
                path.lineTo(3f, 6f)
                path.quadTo(3f, 4f, 5f, 4f)
                canvas.drawLine(8f, 9f, 16f, 9f, paint)
                canvas.drawLine(8f, 13f, 13f, 13f, paint)
            }
            "gift" -> {
                canvas.drawRect(4f, 10f, 20f, 21f, paint)
                canvas.drawRect(3f, 6f, 21f, 10f, paint)
                canvas.drawLine(12f, 6f, 12f, 21f, paint)
                path.moveTo(12f, 6f)
                path.cubicTo(4f, 6f, 4f, 0f, 8f, 2f)
                path.cubicTo(10f, 3f, 12f, 6f, 12f, 6f)
                path.cubicTo(14f, 2f, 20f, 1f, 20f, 4f)
                path.cubicTo(20f, 6f, 15f, 6f, 12f, 6f)
            }
            "globe" -> {
                canvas.drawCircle(12f, 12f, 9f, paint)
                canvas.drawOval(RectF(7f, 3f, 17f, 21f), paint)
                canvas.drawLine(3f, 12f, 21f, 12f, paint)
            }
            "chevron" -> {
                // This branch strokes its own path and returns early, so the shared path is never
                // drawn for this kind. The restore before the return keeps save and restore
                // balanced.
                val chevron = Path()
                chevron.moveTo(7f, 10f)
                chevron.lineTo(12f, 15f)
                chevron.lineTo(17f, 10f)
                canvas.drawPath(chevron, paint)
                canvas.restore()
                return
            }
            "telegram" -> {
                path.moveTo(21f, 3f)
                path.lineTo(17f, 21f)
                path.lineTo(11f, 16f)
                path.lineTo(7f, 19f)
                path.lineTo(8f, 13f)
                path.lineTo(18f, 6f)
                path.lineTo(6f, 12f)
                path.lineTo(2f, 10f)
                path.close()
            }
            "settings" -> {
                canvas.drawCircle(12f, 12f, 7f, paint)
                canvas.drawCircle(12f, 12f, 2.5f, paint)
                for (i in 0 until 8) {
                    canvas.save()
                    // Each tick is drawn at the top of the grid and rotated about the centre. The
                    // inner save and restore stop the rotations from adding up, so tick i sits at
                    // i*45 degrees.
                    canvas.rotate(i * 45f, 12f, 12f)
                    canvas.drawLine(12f, 2f, 12f, 5f, paint)
                    canvas.restore()
                }
            }
            else -> {}
        }
        canvas.drawPath(path, paint)
        canvas.restore()
    }
}
