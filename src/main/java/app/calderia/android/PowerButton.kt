/*
 * A swipe-or-tap toggle view drawn on a 340x124 design grid, with a rounded track, a circular
 * thumb whose centre moves between x=62 and x=278, and either a power symbol, a spinner or
 * television artwork on the thumb. Callers push state in through updateState, which animates the
 * thumb to the end that matches connected. onTouchEvent lets taps pass through as ordinary clicks
 * and turns horizontal drags into thumb movement, calling performClick when a drag travels 44dp
 * toward the opposite end. swipeTarget keeps the thumb at the swiped end while loading, and the
 * track bitmaps are cached per connected state until the size changes.
 */
package app.calderia.android

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs

class PowerButton(
    context: Context, private val light: Boolean = false,
    television: Boolean = false
) : View(context) {
    /**
     * Both flags change only through updateState, and every drawing and touch branch reads them.
     */
    private var loading = false
    private var connected = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Index 0 holds the disconnected track and index 1 the connected one; onDraw builds each on
     * first use.
     */
    private val backgrounds = arrayOfNulls<Bitmap>(2)
    /**
     * Thumb centre x in design units: 62 leaves a 6-unit margin beside the 56-unit radius
     * (62-56=6), and 278 does the same on the right (340-278-56=6).
     */
    private var thumbPosition = 62f
    /**
     * The end a swipe was accepted toward; it is kept only while loading and otherwise reset to
     * null.
     */
    private var swipeTarget: Float? = null
    private var touchX = 0f
    private var touchY = 0f
    /**
     * Once the finger leaves the slop this stays true for the rest of the gesture, even if the
     * finger comes back.
     */
    private var moved = false
    private val touchSlop =
        ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Cancelled before every new settle and whenever a drag moves the thumb directly, so two
     * writers never fight over thumbPosition.
     */
    private var animation: ValueAnimator? = null

    init {
        // Software layer so blur mask filters and shadow layers are rendered.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    /**
     * Indexed like backgrounds: 0 is the off image and 1 the on image.
     */
    private val televisionArtwork = if (television) {
        listOf(
            BitmapFactory.decodeResource(
                resources, R.drawable.television_off
            ),
            BitmapFactory.decodeResource(
                resources, R.drawable.television_on
            )
        )
    } else null
    /**
     * Reused on every frame so onDraw allocates nothing for the artwork.
     */
    private val televisionBounds = RectF()

    fun updateState(loading: Boolean, connected: Boolean) {
        // An unchanged state returns early, so repeated updates do not restart the settle
        // animation.
        if (this.loading == loading &&
            this.connected == connected
        ) return
        this.loading = loading
        this.connected = connected
        // Once loading ends, the held swipe end is dropped and the thumb follows the reported
        // state: swiped to 278, then loading=false with connected=false, settles back at 62.
        if (!loading) swipeTarget = null
        settleThumb(
            swipeTarget ?: if (connected) 278f
            else 62f
        )
    }

    private fun settleThumb(target: Float) {
        animation?.cancel()
        // Before layout, or when already there, the thumb jumps without animating.
        if (target == thumbPosition || !isLaidOut) {
            thumbPosition = target
            invalidate()
            return
        }
        animation = ValueAnimator.ofFloat(
            thumbPosition, target
        ).apply {
            duration = 180
            addUpdateListener {
                thumbPosition =
                    it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled || !isClickable) {
            return super.onTouchEvent(event)
        }
        // The end the thumb rests at for the current state; drags and cancels are measured from
        // it.
        val resting = if (connected) 278f else 62f
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchX = event.x; touchY = event.y
                moved = false
                return super.onTouchEvent(event)
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - touchX
                val dy = event.y - touchY
                moved = moved || abs(dx) > touchSlop ||
                    abs(dy) > touchSlop
                if (!moved) return super.onTouchEvent(event)
                // Horizontal means |dx| is more than 1.4 times |dy|: dx=30, dy=20 gives 30 > 28,
                // so it counts.
                val horizontal =
                    abs(dx) > abs(dy) * 1.4f
                // Clearing pressed means the later ACTION_UP is not taken as a click by the base
                // class.
                isPressed = false
                if (horizontal && !loading && width > 0) {
                    // Stops a scrolling parent from taking over the gesture while the thumb
                    // follows the finger.
                    parent.requestDisallowInterceptTouchEvent(true)
                    animation?.cancel()
                    // Pixels become design units by the 340/width ratio: on a 680px view dx=100
                    // moves 50 units, so a thumb resting at 62 moves to 112, clamped to the track.
                    thumbPosition = (resting + dx * 340f /
                        width).coerceIn(62f, 278f)
                    invalidate()
                }
                // Moves past the slop are consumed even when vertical or loading, so they never
                // reach the base click handling.
                return true
            }
            MotionEvent.ACTION_UP -> {
                val dx = event.x - touchX
                val dy = event.y - touchY
                moved = moved || abs(dx) > touchSlop ||
                    abs(dy) > touchSlop
                // A plain tap is handled as a regular click.
                if (!moved) return super.onTouchEvent(event)
                isPressed = false
                // 44dp in pixels, for example 88px at density 2.
                val threshold =
                    44f * resources.displayMetrics.density
                val horizontal = abs(dx) >
                    abs(dy) * 1.4f
                // A drag is accepted only toward the opposite end: leftward past the threshold
                // when connected, rightward when not.
                val accepted = !loading && horizontal &&
                    (if (connected) dx <=
                        -threshold else dx >=
                        threshold)
                parent.requestDisallowInterceptTouchEvent(false)
                // 340 minus the resting centre gives the other end: 62 becomes 278 and 278 becomes
                // 62. A drag that is not accepted keeps the position held during loading.
                swipeTarget =
                    if (accepted) 340f - resting
                    else if (loading) swipeTarget else null
                settleThumb(
                    swipeTarget ?: resting
                )
                // If the click handler leaves loading false, the held end is dropped and the thumb
                // settles back to the end that matches connected.
                if (accepted) {
                    performClick()
                    if (!loading &&
                        swipeTarget != null
                    ) {
                        swipeTarget = null
                        settleThumb(
                            if (!connected) 62f
                            else 278f
                        )
                    }
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled gesture returns the thumb to the held swipe end or its resting end.
                parent.requestDisallowInterceptTouchEvent(false)
                settleThumb(
                    swipeTarget ?: resting
                )
            }
        }
        return super.onTouchEvent(event)
    }

    override fun onSizeChanged(
        w: Int, h: Int, oldw: Int, oldh: Int
    ) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Cached tracks have the old size, so they are dropped and onDraw rebuilds them.
        backgrounds.fill(null)
    }

    override fun onDraw(canvas: Canvas) {
        if (width <= 0 || height <= 0) return
        val state = if (connected) 1 else 0
        // The track is drawn once per state into a bitmap, and later frames only blit it.
        val background = backgrounds[state] ?: Bitmap.createBitmap(
            width, height, Bitmap.Config.ARGB_8888
        ).also {
            drawBackground(Canvas(it))
            backgrounds[state] = it
        }
        canvas.drawBitmap(background, 0f, 0f,
            bitmapPaint)
        drawThumb(canvas)
        val artwork =
            televisionArtwork?.get(state)
        if (artwork != null) {
            canvas.save()
            // Artwork is placed in design units over the thumb's 112-unit bounding square, so it
            // moves with thumbPosition.
            canvas.scale(
                width / 340f, height / 124f
            )
            televisionBounds.set(
                thumbPosition - 56f, 6f,
                thumbPosition + 56f, 118f
            )
            canvas.drawBitmap(
                artwork, null, televisionBounds,
                bitmapPaint
            )
            canvas.restore()
        }
        // The symbol is drawn without artwork, and also drawn over it while loading so the spinner
        // stays visible.
        if (artwork == null || loading) {
            drawSymbol(canvas)
        }
    }

    // Drawing uses a 340x124 design grid scaled to the view size.
    private fun drawBackground(c: Canvas) {
        // Layers are a diagonal gradient fill, inner shadow and highlight strokes clipped to the
        // track, two borders, and a glow when connected.
        c.save()
        c.scale(
            width / 340f, height / 124f
        )
        // Inset by half a unit so the 1-unit border stroke lies fully inside the view.
        val track = RectF(0.5f, 0.5f, 339.5f, 123.5f)
        paint.reset()
        paint.isAntiAlias = true
        val colors = trackColors(
            light, connected
        )
        paint.shader = LinearGradient(
            0f, 0f, 340f, 124f, colors[0],
            colors[1], Shader.TileMode.CLAMP
        )
        c.drawRoundRect(
            track, 62f, 62f, paint
        )
        paint.shader = null
        val clip = Path().apply {
            addRoundRect(
                track, 62f, 62f, Path.Direction.CW
            )
        }
        c.save()
        // Clipping to the track keeps the blurred strokes inside, where they read as inner
        // shading.
        c.clipPath(clip)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 7f
        paint.color = if (light) 0x75534568
        else 0xC2171431.toInt()
        paint.maskFilter = BlurMaskFilter(
            10f, BlurMaskFilter.Blur.NORMAL
        )
        // Shifting the shape 5 units down puts its blurred top edge inside the clip and its bottom
        // edge outside it.
        c.drawRoundRect(
            RectF(0f, 5f, 340f, 129f), 62f,
            62f, paint
        )
        paint.strokeWidth = 2f
        paint.color = if (light) 0xD1FFFFFF.toInt()
        else 0x6BE5D9FF
        paint.maskFilter = BlurMaskFilter(
            2f, BlurMaskFilter.Blur.NORMAL
        )
        // Shifted 2 units up, so only the lower edge shows as a soft light line along the bottom.
        c.drawRoundRect(
            RectF(0f, -2f, 340f, 122f), 62f,
            62f, paint
        )
        paint.maskFilter = null
        c.restore()
        paint.strokeWidth = 1f
        paint.color = if (light) 0xFFDED5ED.toInt()
        else 0x5EB4AAD5
        c.drawRoundRect(
            track, 62f, 62f, paint
        )
        paint.color = 0x20ECE7FF
        // Inset by 3 with radius 59 (62-3), so this line runs parallel to the outer border.
        c.drawRoundRect(
            RectF(3f, 3f, 337f, 121f), 59f,
            59f, paint
        )
        if (connected) {
            paint.style = Paint.Style.FILL
            // The glow fades from the theme colour to transparent across a 221-unit radius centred
            // near the right end.
            paint.shader = RadialGradient(
                313f, 67f, 221f,
                if (light) 0x85F4EDFF.toInt()
                else 0x38B1DFFF, 0,
                Shader.TileMode.CLAMP
            )
            c.drawRoundRect(
                track, 62f, 62f, paint
            )
            paint.shader = null
        }
        c.restore()
    }

    private fun drawThumb(c: Canvas) {
        c.save()
        c.scale(
            width / 340f, height / 124f
        )
        val cx = thumbPosition
        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        // Shadow layers draw only because init put the view on a software layer.
        paint.setShadowLayer(
            7f, 0f, 5f, if (light) 0x66514368 else 0x6B15152E
        )
        paint.shader = LinearGradient(
            cx - 56f, 6f, cx + 56f, 118f,
            if (light) 0xFFFFFFFE.toInt() else 0xFFFBFEFF.toInt(),
            if (light) 0xFFE9E7EF.toInt() else 0xFFE0E8EF.toInt(),
            Shader.TileMode.CLAMP
        )
        c.drawCircle(
            cx, 62f, 56f, paint
        )
        paint.shader = null
        paint.clearShadowLayer()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f
        paint.color = 0xF0FFFFFF.toInt()
        // A 55.5 radius with a 1-unit stroke keeps the rim inside the thumb's 56-unit edge.
        c.drawCircle(
            cx, 62f, 55.5f, paint
        )
        c.restore()
    }

    private fun drawSymbol(c: Canvas) {
        c.save()
        c.scale(
            width / 340f, height / 124f
        )
        val cx = thumbPosition
        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        // The symbol is dark while off or loading, and takes the theme accent only when connected
        // and idle.
        paint.color = if (
            !connected || loading
        ) {
            0xFF20213C.toInt()
        } else {
            if (light) 0xFF8064A9.toInt()
            else 0xFF739CB9.toInt()
        }
        paint.strokeWidth = 3.311f
        paint.strokeCap = Paint.Cap.ROUND
        c.save()
        // The power symbol is drawn on a 24x24 icon grid centred on the thumb.
        c.translate(
            cx - 12f * 2.0066667f,
            62f - 12f * 2.0066667f
        )
        // The 2.0066667 scale turns the 24-unit icon into about 48.16 design units, and the
        // translate above puts icon point (12,12) on (cx, 62).
        c.scale(
            2.0066667f, 2.0066667f
        )
        // In icon units: 1.65 times 2.0066667 gives about 3.311 design units.
        paint.strokeWidth = 1.650f
        if (connected && !loading) {
            paint.setShadowLayer(
                2.5f, 0f, 0f,
                if (light) 0x66D1C2FF
                else 0x77C5E8FF
            )
        }
        if (loading) {
            // One turn every 900 ms: at 450 ms into the cycle the arc starts at 180 degrees.
            val phase = (SystemClock.uptimeMillis() %
                900) * 360f / 900f
            c.drawArc(
                4f, 4f, 20f, 20f, phase,
                260f, false, paint
            )
            // Asks for another frame so the spinner keeps turning for as long as loading holds.
            postInvalidateOnAnimation()
        } else {
            // The arc runs from -45.6 to 225.6 degrees, leaving an 88.8-degree gap centred on the
            // top for the stem.
            c.drawArc(
                4f, 3.3f, 20f, 19.3f, -45.6f,
                271.2f, false, paint
            )
            c.drawLine(
                12f, 3f, 12f, 11f, paint
            )
        }
        paint.clearShadowLayer()
        // Two restores match the two saves, first the icon transform and then the design-grid
        // scale.
        c.restore()
        c.restore()
    }

    companion object {
        /**
         * Returns the track's start and end gradient colours for the theme and state.
         */
        fun trackColors(
            light: Boolean, connected: Boolean
        ) = intArrayOf(
            (if (light) {
                if (connected) 0xFFC6B2E5 else 0xFFD8D8E0
            } else {
                if (connected) 0xFF66788F else 0xFF625B87
            }).toInt(),
            (if (light) {
                if (connected) 0xFFA08AC8
                else 0xFFBFC0CC
            } else {
                if (connected) 0xFF424E68
                else 0xFF4D476E
            }).toInt()
        )
    }
}
