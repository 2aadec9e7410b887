package com.synevik.library.utils.views.expandablelayout

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.core.animation.doOnEnd
import androidx.core.view.isVisible
import kotlin.math.roundToInt

/**
 * Frame layout that animates open and shut by scaling its measured height; it starts shut.
 */
open class HcExpandableLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /** 0 is shut, 1 is open. */
    private var expansion = 0f
    private var animator: ValueAnimator? = null
    private var expansionUpdateListener: ((Float) -> Unit)? = null

    init {
        // Starts hidden, to match an expansion of 0.
        isVisible = false
    }

    fun setOnExpansionUpdateListener(listener: ((Float) -> Unit)?) {
        expansionUpdateListener = listener
    }

    private fun setExpansion(value: Float, notify: Boolean) {
        expansion = value
        // Hidden at 0, so a shut layout takes no space and gets no touches.
        isVisible = value > 0f
        requestLayout()
        if (notify) expansionUpdateListener?.invoke(value)
    }

    /** Stops a running animation without running its end action. */
    private fun stopAnimation() {
        animator?.let {
            // Cleared before cancel, because cancel fires the end listener, which then sees a
            // different animator and skips the end action.
            animator = null
            it.cancel()
        }
    }

    private fun animateTo(target: Float, onEnd: () -> Unit = {}) {
        stopAnimation()
        // Starts from the current expansion, so reversing mid-way does not jump.
        val next = ValueAnimator.ofFloat(expansion, target)
        animator = next
        next.duration = 250
        next.addUpdateListener { setExpansion(it.animatedValue as Float, true) }
        // Only the current animator runs onEnd; a cancelled one has already been replaced or
        // cleared.
        next.doOnEnd { if (animator === next) onEnd() }
        next.start()
    }

    /** Shuts the layout, then runs [then]. */
    fun collapse(then: () -> Unit) {
        // Already shut: runs then at once, with no animation.
        if (expansion == 0f) then() else animateTo(0f, then)
    }

    /** Applies [change], then opens the layout to fit its content. */
    fun expand(change: () -> Unit) {
        change()
        relayout()
    }

    /** Opens the layout to fit its current content. */
    fun relayout() {
        animateTo(1f)
    }

    /** Shuts the layout, animated or at once, telling the expansion listener if [notify]. */
    fun hideContent(animate: Boolean, notify: Boolean) {
        if (animate) {
            // Animated, every step notifies the expansion listener whatever notify says.
            animateTo(0f)
        } else {
            stopAnimation()
            // Jumps to 0 with no animation, so any pending end action is dropped.
            setExpansion(0f, notify)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The height scales with expansion: 400 px measured at 0.25 gives 100 px.
        setMeasuredDimension(measuredWidth, (measuredHeight * expansion).roundToInt())
    }
}
