package com.synevik.library.utils.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.FrameLayout

import com.synevik.library.StyleableAttrs

/**
 * Frame layout that clips its children to a rectangle whose four corners can each be rounded with
 * the same radius.
 */
class HCRoundCornerLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs, 0) {

    var roundTopLeft = true
    var roundTopRight = true
    var roundBottomLeft = true
    var roundBottomRight = true
    /**
     * Setting the radius redraws at once; the corner flags below do not trigger a redraw on their
     * own.
     */
    var radius = 10f
        set(value) {
            field = value
            invalidate()
        }

    init {
        setupAttributes(attrs)
    }

    private fun setupAttributes(attrs: AttributeSet?) {
        val density = resources.displayMetrics
        val defaultVal = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, density)
        val typedArray =
            context.obtainStyledAttributes(attrs, StyleableAttrs.HCRoundCornerLayout)
        // Radius defaults to 10dp converted to pixels for this screen density.
        radius = typedArray.getDimension(3, defaultVal)
        // Attribute 4 sets both top corners at once, otherwise 5 and 6 set them separately
        if (typedArray.hasValue(4)) {
            val makeRounded = typedArray.getBoolean(4, true)
            roundTopLeft = makeRounded
            roundTopRight = makeRounded
        } else {
            roundTopLeft = typedArray.getBoolean(5, true)
            roundTopRight = typedArray.getBoolean(6, true)
        }
        // Attribute 0 sets both bottom corners at once, otherwise 1 and 2 set them separately
        if (typedArray.hasValue(0)) {
            val makeRounded = typedArray.getBoolean(0, true)
            roundBottomLeft = makeRounded
            roundBottomRight = makeRounded
        } else {
            roundBottomLeft =
                typedArray.getBoolean(1, true)
            roundBottomRight =
                typedArray.getBoolean(2, true)
        }
        typedArray.recycle()
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The canvas state is saved before clipping so the clip can be undone after the children
        // draw.
        val save = canvas.save()
        val rounded = Path()
        val rect = RectF(
            0f,
            0f,
            canvas.width.toFloat(),
            canvas.height.toFloat()
        )
        // Holds one x and y radius pair per corner, clockwise from top-left; unrounded corners
        // stay at 0 (square).
        val radius = floatArrayOf(
            0f,
            0f,
            0f,
            0f,
            0f,
            0f,
            0f,
            0f
        )
        if (roundTopLeft) {
            radius[0] = this.radius
            radius[1] = this.radius
        }
        if (roundTopRight) {
            radius[2] = this.radius
            radius[3] = this.radius
        }
        if (roundBottomRight) {
            radius[4] = this.radius
            radius[5] = this.radius
        }
        if (roundBottomLeft) {
            radius[6] = this.radius
            radius[7] = this.radius
        }
        rounded.addRoundRect(
            rect,
            radius,
            Path.Direction.CW
        )
        // Everything the children draw outside the rounded path is cut off.
        canvas.clipPath(rounded)
        try {
            // Any exception thrown while drawing children is printed and swallowed, so the layout
            // still restores the canvas.
            super.dispatchDraw(canvas)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            canvas.restoreToCount(save)
        }
    }
}
