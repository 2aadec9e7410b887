package com.synevik.library.utils.views.optroundcardview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.cardview.widget.CardView

/**
 * Card whose corners can each be rounded with its radius; all are rounded until
 * [setRoundedCorners] says otherwise. The card itself draws square and is clipped to that shape.
 */
open class HcOptRoundCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : CardView(context, attrs) {

    /**
     * Reads the radius CardView took from the attributes, before it is zeroed below.
     */
    private var cornerRadius = super.getRadius()
    private val rounded = booleanArrayOf(true, true, true, true)
    private val clip = Path()

    init {
        // The card draws square; the rounding comes from the clip in draw.
        super.setRadius(0f)
    }

    override fun getRadius() = cornerRadius

    override fun setRadius(radius: Float) {
        cornerRadius = radius
        updateCorners()
    }

    fun setRoundedCorners(topLeft: Boolean, topRight: Boolean, bottomRight: Boolean, bottomLeft: Boolean) {
        rounded[0] = topLeft
        rounded[1] = topRight
        rounded[2] = bottomRight
        rounded[3] = bottomLeft
        updateCorners()
    }

    /** Redraws the card with its current radius and corners. */
    fun updateCorners() {
        invalidate()
    }

    override fun draw(canvas: Canvas) {
        // Two radii, x and y, per corner, in the order top-left, top-right, bottom-right,
        // bottom-left, matching the flags.
        val radii = FloatArray(8) { if (rounded[it / 2]) cornerRadius else 0f }
        clip.reset()
        clip.addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radii, Path.Direction.CW)
        val save = canvas.save()
        // The clip is restored after drawing so later drawing on the canvas is not clipped.
        canvas.clipPath(clip)
        super.draw(canvas)
        canvas.restoreToCount(save)
    }
}
