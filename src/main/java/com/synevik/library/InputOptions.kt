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

/** Chat options that the user can pick. */
object ls2 {
    class a(val text: String)
}

/**
 * The options view: one view per option, or per pair of options, coloured by the theme [r];
 * a tap reaches the listener.
 */
class xr2(context: Context) : LinearLayout(context) {

    lateinit var r: qs2
    private var listener: a? = null

    fun setListener(listener: a?) {
        this.listener = listener
    }

    fun a(option: ls2.a, gravity: Int): View = TextView(context).apply {
        val padding = context.dpToPx(10)
        val background = r.b("chatArea.outcomingBubbleColor")
        text = option.text
        this.gravity = gravity
        setPadding(padding, padding, padding, padding)
        setBackgroundColor(background)
        setTextColor(textColorFor(background))
        setOnClickListener { listener?.a(option) }
    }

    /** A column of options, each as wide as the column when [fillWidth]. */
    fun a(options: List<ls2.a>, fillWidth: Boolean): View = LinearLayout(context).apply {
        orientation = VERTICAL
        for (option in options) {
            addView(
                a(option, Gravity.CENTER),
                LayoutParams(if (fillWidth) LayoutParams.MATCH_PARENT else LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            )
        }
    }

    interface a {
        fun a(option: ls2.a)
    }

    /** Layout by options type: 1 a vertical list, 2 pairs side by side. */
    object b {
        @JvmField
        val a = intArrayOf(1, 2)
    }
}

/** Reads the message field's text as it is. */
open class x30 {
    open fun e(text: CharSequence?): String = text?.toString().orEmpty()
}

/** Reads the text as a URL, adding http:// when it names no scheme. */
class tg2 : x30() {
    override fun e(text: CharSequence?): String {
        val url = super.e(text).trim()
        return if (url.isEmpty() || url.contains("://")) url else "http://$url"
    }
}

/** Reads a date in the "MM / dd / yyyy" form that the date state fills in, as yyyy-MM-dd. */
class bs : x30() {
    override fun e(text: CharSequence?): String {
        val date = SimpleDateFormat("MM / dd / yyyy", Locale.US).parse(super.e(text), ParsePosition(0))
            ?: return super.e(text)
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)
    }
}

/** Reads a number, so that "12." gives "12" and ".5" gives "0.5". */
class rg1 : x30() {
    override fun e(text: CharSequence?): String =
        super.e(text).toBigDecimalOrNull()?.toPlainString().orEmpty()
}

/** Enables the send button while the field holds text. */
internal class pk0(private val view: HcInputView) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        view.setSendEnabled(!s.isNullOrBlank())
    }
}
