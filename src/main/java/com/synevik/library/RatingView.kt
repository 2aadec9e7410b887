package com.synevik.library

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.synevik.library.utils.views.additional_chat_container.AdditionalChatContainer
import online.smsvirtual.app.R

/**
 * Asks the user to rate the chat with one to five stars.
 */
class RatingView(context: Context) : LinearLayout(context) {

    private val title = TextView(context).apply {
        setText(R.string.hc_rate_chat)
        gravity = Gravity.CENTER
    }
    /**
     * Each star reports its own rating, 1 to 5, by its place in the row.
     */
    private val stars = (1..5).map { rating ->
        TextView(context).apply {
            text = "★"
            textSize = 32f
            gravity = Gravity.CENTER
            // Taps before setAction do nothing.
            setOnClickListener { action?.onRatingSelected(rating) }
        }
    }
    private var action: RatingActionListener? = null

    /** Colours the view: the background from the theme, the text and stars to suit it. */
    var chatTheme: ChatTheme? = null
        set(value) {
            field = value
            // Setting null keeps the colours already applied.
            val background = value?.getColor("chatArea.additionalMessagesBackgroundColor") ?: return
            setBackgroundColor(background)
            title.setTextColor(textColorFor(background))
            // The stars take grey rather than black or white, picked by the same luminance test as
            // the title.
            stars.forEach { it.setTextColor(iconColorFor(background)) }
        }

    init {
        orientation = VERTICAL
        val padding = context.dpToPx(10)
        setPadding(padding, padding, padding, padding)
        addView(title)
        val row = LinearLayout(context)
        // Width 0 with weight 1 gives the five stars equal shares of the row.
        stars.forEach { row.addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)) }
        addView(row)
    }

    fun setAction(action: RatingActionListener) {
        this.action = action
    }
}

/** Hands the rating the user picks to the container's listener. */
class RatingActionListener(private val container: AdditionalChatContainer) {
    fun onRatingSelected(rating: Int) {
        // Nothing happens while the container has no listener.
        container.listener?.onRatingSelected(rating)
    }
}
