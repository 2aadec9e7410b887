package com.synevik.library

import android.content.Context
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.synevik.library.core.options.design.HCTheme

/**
 * The chat views' theme controller: the [HCTheme] ([theme]) and its colours by key, such as
 * "messageArea.backgroundColor". With a [mainColor] set, the views take it in place of their
 * accent colours.
 */
class ChatTheme(
    private val context: Context,
    @JvmField val theme: HCTheme,
    @ColorInt private val mainColor: Int? = null
) {

    /**
     * An unknown key, or a colour the theme leaves at 0, gives resource 0.
     */
    private fun colorRes(key: String) = when (key) {
        "chatArea.outcomingBubbleColor" -> theme.chatArea.outcomingBubbleColor
        "chatArea.additionalMessagesBackgroundColor" -> theme.chatArea.additionalMessagesBackgroundColor
        "messageArea.backgroundColor" -> theme.messageArea.backgroundColor
        "messageArea.inputFieldTextColor" -> theme.messageArea.inputFieldTextColor
        "messageArea.inputFieldTextHintColor" -> theme.messageArea.inputFieldTextHintColor
        "messageArea.outlineColor" -> theme.messageArea.outlineColor
        "messageArea.buttonTextColor" -> theme.messageArea.buttonTextColor
        else -> 0
    }

    /**
     * The key must resolve to a set colour, since resource 0 makes getColor throw
     * Resources.NotFoundException; use getColorOrNull for keys that may be unset.
     */
    @ColorInt
    fun getColor(key: String) = ContextCompat.getColor(context, colorRes(key))

    /** The colour, or null when the theme sets none. */
    @ColorInt
    fun getColorOrNull(key: String): Int? = colorRes(key).takeIf { it != 0 }?.let { ContextCompat.getColor(context, it) }

    /** Whether the main colour is set. */
    fun hasMainColor() = mainColor != null

    /**
     * Throws NullPointerException when no main colour is set; check hasMainColor first.
     */
    @ColorInt
    fun requireMainColor() = mainColor!!
}
