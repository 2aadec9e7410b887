/*
 * A loading spinner drawn by hand: a 270° arc that completes one turn per second and redraws on
 * every frame while it is drawn. show and hide toggle visibility and the dismissed flag together.
 * fadeOut is built here but is not started by this class.
 */
package com.synevik.library.utils.views.indicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import androidx.annotation.ColorInt
import androidx.core.view.isVisible

/**
 * Loading indicator: an arc that turns in its colour while shown.
 */
class AVLoadingIndicatorView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /** Whether the indicator has been hidden. */
    @JvmField
    var dismissed = false

    /** Fades the indicator out. */
    @JvmField
    val fadeOut: Animation = AlphaAnimation(1f, 0f).apply { duration = 300 }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = Color.GRAY
    }

    fun setIndicatorColor(@ColorInt color: Int) {
        paint.color = color
        invalidate()
    }

    /** Shows the indicator. */
    fun show() {
        dismissed = false
        isVisible = true
    }

    /** Hides the indicator. */
    fun hide() {
        dismissed = true
        isVisible = false
    }

    override fun onDraw(canvas: Canvas) {
        // The stroke is an eighth of the smaller side, so an 80×80 view gets 10 px, and the arc is
        // inset by that much.
        val stroke = minOf(width, height) / 8f
        paint.strokeWidth = stroke
        // Example: at uptime 2500 ms this gives 500 × 0.36 = 180°.
        val start = SystemClock.uptimeMillis() % 1000 * 0.36f
        canvas.drawArc(stroke, stroke, width - stroke, height - stroke, start, 270f, false, paint)
        // Asks for the next frame's redraw, which keeps the arc turning for as long as the view is
        // drawn.
        postInvalidateOnAnimation()
    }
}
