package com.synevik.library

import android.content.Context
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.synevik.library.core.options.design.HCTheme

typealias qs2 = ChatTheme

/**
 * The chat views' theme controller: the [HCTheme] ([c]) and its colours by key, such as
 * "messageArea.backgroundColor". With a [mainColor] set, the views take it in place of their
 * accent colours.
 */
class ChatTheme(
    private val context: Context,
    @JvmField val c: HCTheme,
    @ColorInt private val mainColor: Int? = null
) {

    private fun colorRes(key: String) = when (key) {
        "chatArea.outcomingBubbleColor" -> c.chatArea.outcomingBubbleColor
        "chatArea.additionalMessagesBackgroundColor" -> c.chatArea.additionalMessagesBackgroundColor
        "messageArea.backgroundColor" -> c.messageArea.backgroundColor
        "messageArea.inputFieldTextColor" -> c.messageArea.inputFieldTextColor
        "messageArea.inputFieldTextHintColor" -> c.messageArea.inputFieldTextHintColor
        "messageArea.outlineColor" -> c.messageArea.outlineColor
        "messageArea.buttonTextColor" -> c.messageArea.buttonTextColor
        else -> 0
    }

    @ColorInt
    fun getColor(key: String) = ContextCompat.getColor(context, colorRes(key))

    @ColorInt
    fun b(key: String) = getColor(key)

    /** The colour, or null when the theme sets none. */
    @ColorInt
    fun g(key: String): Int? = colorRes(key).takeIf { it != 0 }?.let { ContextCompat.getColor(context, it) }

    /** Whether the main colour is set. */
    fun k() = mainColor != null

    @ColorInt
    fun a() = mainColor!!
}
