/*
 * Shared helpers for debug logging, dp-to-pixel conversion, contrast colours chosen by luminance,
 * date formatting, alpha changes and colour resource lookup.
 */
package com.synevik.library

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

fun logD(tag: String, msg: String) {
    Log.d(tag, msg)
}

/**
 * Example: 10 dp at density 2.75 gives 27.5, which rounds to 28 px.
 */
fun Context.dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).roundToInt()

/** Black on light backgrounds, white on dark ones. */
@ColorInt
fun textColorFor(@ColorInt background: Int): Int =
    if (ColorUtils.calculateLuminance(background) > 0.5) Color.BLACK else Color.WHITE

/** Dark grey on light backgrounds, light grey on dark ones. */
@ColorInt
fun iconColorFor(@ColorInt background: Int): Int =
    if (ColorUtils.calculateLuminance(background) > 0.5) Color.DKGRAY else Color.LTGRAY

/**
 * Locale.US keeps digits and names the same whatever the device locale. A new formatter is made on
 * each call, so no formatter is shared between threads.
 */
fun formatDate(millis: Long, pattern: String): String = SimpleDateFormat(pattern, Locale.US).format(Date(millis))

/** The colour with its alpha set to [alpha] (0 to 1). */
@ColorInt
fun withAlpha(@ColorInt color: Int, alpha: Float) = ColorUtils.setAlphaComponent(color, (alpha * 255).roundToInt())

object ViewUtils {
    fun findChildViewById(root: View, @IdRes id: Int): View? = root.findViewById(id)
}

object ThemeColors {
    /**
     * Turns a colour resource ID into a colour value through the view's context.
     */
    @ColorInt
    fun resolveColor(view: View, @ColorRes color: Int) = ContextCompat.getColor(view.context, color)
}
