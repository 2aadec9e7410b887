/*
 * Clips its children to a rounded rectangle in which each of the four corners can be rounded or
 * left square. The radius and the corner flags are read from XML attributes once, during
 * construction. If no attributes are given, the radius is 10dp and all corners are rounded. On
 * every draw, dispatchDraw rebuilds the clip path from the current canvas size and the current
 * flag values, so changes to the flags show up on the next redraw.
 */
package com.synevik.library.utils.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.FrameLayout

import online.smsvirtual.app.R

class HCRoundCornerLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs, 0) {

    var roundTopLeft = true
    var roundTopRight = true
    var roundBottomLeft = true
    var roundBottomRight = true
    /**
     * Setting the radius redraws at once; the corner flags above do not trigger a redraw on their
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
        val displayMetrics = resources.displayMetrics
        // The default of 10dp is converted to pixels, for example 20px on a screen with a density
        // of 2.0; it replaces the raw 10f given in the field initializer.
        val defaultVal = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, displayMetrics)
        val typedArray =
            context.obtainStyledAttributes(attrs, R.styleable.HCRoundCornerLayout)
        radius = typedArray.getDimension(R.styleable.HCRoundCornerLayout_roundRadius, defaultVal)
        // roundTop sets both top corners at once, otherwise roundTopLeft and roundTopRight set them
        // separately
        if (typedArray.hasValue(R.styleable.HCRoundCornerLayout_roundTop)) {
            val makeRounded = typedArray.getBoolean(R.styleable.HCRoundCornerLayout_roundTop, true)
            roundTopLeft = makeRounded
            roundTopRight = makeRounded
        } else {
            // Each getBoolean defaults to true, so any corner not mentioned in XML stays rounded.
            roundTopLeft = typedArray.getBoolean(R.styleable.HCRoundCornerLayout_roundTopLeft, true)
            roundTopRight = typedArray.getBoolean(R.styleable.HCRoundCornerLayout_roundTopRight, true)
        }
        // roundBottom sets both bottom corners at once, otherwise roundBottomLeft and
        // roundBottomRight set them separately
        if (typedArray.hasValue(R.styleable.HCRoundCornerLayout_roundBottom)) {
            val makeRounded = typedArray.getBoolean(R.styleable.HCRoundCornerLayout_roundBottom, true)
            roundBottomLeft = makeRounded
            roundBottomRight = makeRounded
        } else {
            roundBottomLeft =
                typedArray.getBoolean(R.styleable.HCRoundCornerLayout_roundBottomLeft, true)
            roundBottomRight =
                typedArray.getBoolean(R.styleable.HCRoundCornerLayout_roundBottomRight, true)
        }
        // The TypedArray is read completely before it is recycled; it must not be touched after
        // this call.
        typedArray.recycle()
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The save count is restored in finally, so the clip never stays on the canvas for drawing
        // that comes after this view, even if a child throws.
        val save = canvas.save()
        val rounded = Path()
        // The bounds come from the canvas dimensions rather than the view's measured width and
        // height.
        val rect = RectF(
            0f,
            0f,
            canvas.width.toFloat(),
            canvas.height.toFloat()
        )
        // The eight entries are x/y radius pairs in the order addRoundRect expects: top-left,
        // top-right, bottom-right, bottom-left; zeros give square corners. The local name shadows
        // the property, which is why this.radius is used below.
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
        // The bottom-right corner fills indices 4 and 5 before bottom-left fills 6 and 7, to match
        // that order.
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
        canvas.clipPath(rounded)
        // Any exception from drawing the children is printed and swallowed, so drawing continues
        // without it.
        try {
            super.dispatchDraw(canvas)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            canvas.restoreToCount(save)
        }
    }
}
