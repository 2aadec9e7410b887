package com.synevik.library

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.synevik.library.utils.views.input.HcInputView
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale

/** A chat option that the user can pick. */
class ChatOption(val text: String)

/**
 * The options view: one view per option, or per pair of options, coloured by [themeController];
 * a tap reaches the listener.
 */
class OptionsView(context: Context) : LinearLayout(context) {

    /**
     * Must be set before createOptionView runs; reading it earlier throws.
     */
    lateinit var themeController: ChatTheme
    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * The text colour follows the bubble colour's luminance so it stays readable.
     */
    fun createOptionView(option: ChatOption, gravity: Int): View = TextView(context).apply {
        val padding = context.dpToPx(10)
        val background = themeController.getColor("chatArea.outcomingBubbleColor")
        text = option.text
        this.gravity = gravity
        setPadding(padding, padding, padding, padding)
        setBackgroundColor(background)
        setTextColor(textColorFor(background))
        // Taps made after the listener is cleared do nothing.
        setOnClickListener { listener?.onOptionClicked(option) }
    }

    /** A column of options, each as wide as the column when [fillWidth]. */
    fun createOptionColumn(options: List<ChatOption>, fillWidth: Boolean): View = LinearLayout(context).apply {
        orientation = VERTICAL
        for (option in options) {
            addView(
                createOptionView(option, Gravity.CENTER),
                LayoutParams(if (fillWidth) LayoutParams.MATCH_PARENT else LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            )
        }
    }

    interface Listener {
        fun onOptionClicked(option: ChatOption)
    }

    /** Layout by options type: 1 a vertical list, 2 pairs side by side. */
    object Layout {
        @JvmField
        val forType = intArrayOf(1, 2)
    }
}

/** Reads the message field's text as it is. */
open class MessageTextParser {
    /**
     * Null gives an empty string.
     */
    open fun parse(text: CharSequence?): String = text?.toString().orEmpty()
}

/** Reads the text as a URL, adding http:// when it names no scheme. */
class UrlTextParser : MessageTextParser() {
    override fun parse(text: CharSequence?): String {
        val url = super.parse(text).trim()
        return if (url.isEmpty() || url.contains("://")) url else "http://$url"
    }
}

/** Reads a date in the "MM / dd / yyyy" form that the date state fills in, as yyyy-MM-dd. */
class DateTextParser : MessageTextParser() {
    override fun parse(text: CharSequence?): String {
        // The ParsePosition form returns null instead of throwing when the text does not match,
        // and then the raw text goes out; text after a match is ignored, and since
        // SimpleDateFormat is lenient by default, an out-of-range month or day rolls over.
        val date = SimpleDateFormat("MM / dd / yyyy", Locale.US).parse(super.parse(text), ParsePosition(0))
            ?: return super.parse(text)
        // Locale.US keeps the digits ASCII whatever the device locale.
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)
    }
}

/** Reads a number, so that "12." gives "12" and ".5" gives "0.5". */
class FloatTextParser : MessageTextParser() {
    override fun parse(text: CharSequence?): String =
        super.parse(text).toBigDecimalOrNull()?.toPlainString().orEmpty()
}

/** Enables the send button while the field holds text. */
internal class SendEnablingTextWatcher(private val view: HcInputView) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // Blank counts as empty, so only spaces keep the button off.
        view.setSendEnabled(!s.isNullOrBlank())
    }
}
