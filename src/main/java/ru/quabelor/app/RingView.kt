/*
 * Draws a circular progress ring. A full-circle track is painted first, then an accent-coloured
 * arc whose sweep is proportional to fraction, starting at twelve o'clock and going clockwise.
 */
package ru.quabelor.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

class RingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    var fraction: Float = 1f
        set(value) {
            // Values are clamped to 0..1, and setting one triggers a redraw; the default of 1
            // draws a full ring.
            field = value.coerceIn(0f, 1f)
            invalidate()
        }

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = ContextCompat.getColor(context, R.color.ring_track)
    }

    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = ContextCompat.getColor(context, R.color.accent)
    }

    private val rect = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The stroke width scales with the view width. For example, a width of 400 gives a stroke
        // of 18 and a pad of 13.
        val stroke = width * 0.045f
        trackPaint.strokeWidth = stroke
        progressPaint.strokeWidth = stroke
        // Half the stroke keeps the line inside the view bounds; the extra 4 adds a small margin.
        val pad = stroke / 2f + 4f
        rect.set(pad, pad, width - pad, height - pad)

        canvas.drawArc(rect, -90f, 360f, false, trackPaint)
        val sweep = 360f * fraction
        // For example, a fraction of 0.25 gives a 90° sweep, ending at three o'clock.
        canvas.drawArc(rect, -90f, sweep, false, progressPaint)
    }
}
