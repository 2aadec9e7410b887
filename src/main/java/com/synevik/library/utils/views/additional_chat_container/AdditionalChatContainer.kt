/*
 * Shows one piece of extra content in the chat area, either a rating view or an offline notice,
 * inside an expandable layout. setState picks the state: HIDDEN hides the layout, while RATING and
 * OFFLINE collapse it and then rebuild its only child. The chatTheme and listener fields are set
 * from outside. The theme is applied when a content view is created, so it must be set before the
 * state changes.
 */
package com.synevik.library.utils.views.additional_chat_container

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.synevik.library.ChatTheme
import com.synevik.library.RatingActionListener
import com.synevik.library.RatingView
import com.synevik.library.dpToPx
import com.synevik.library.iconColorFor
import com.synevik.library.textColorFor
import com.synevik.library.utils.views.expandablelayout.HcExpandableLayout
import com.synevik.library.utils.views.optroundcardview.HcOptRoundCardView

import online.smsvirtual.app.R

class AdditionalChatContainer(
    context: Context,
    attrs: AttributeSet?
) : HcExpandableLayout(context, attrs) {
    /**
     * NONE is only the starting value; setState ignores requests for NONE, so the container cannot
     * go back to it.
     */
    enum class ContainerState {
        NONE,
        HIDDEN,
        RATING,
        OFFLINE
    }

    /**
     * Updated as soon as setState accepts a state, before the content swap in the collapse
     * callback runs.
     */
    var currentState = ContainerState.NONE
        private set
    @JvmField
    var chatTheme: ChatTheme? = null
    @JvmField
    var listener: RatingListener? = null

    init {
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            context.dpToPx(100)
        )
        // The negative top margin of 15dp shifts the 100dp-high container upward.
        val margin = -context.dpToPx(15)
        layoutParams.setMargins(0, margin, 0, 0)
        this.layoutParams = layoutParams
    }

    /**
     * A request for the current state or for NONE does nothing. For example, going from RATING to
     * OFFLINE records OFFLINE at once, collapses, and then replaces the rating view with the
     * offline view.
     */
    fun setState(state: ContainerState) {
        if (currentState != state) {
            if (state != ContainerState.NONE) {
                currentState = state
                if (state == ContainerState.HIDDEN) {
                    hideLayout()
                } else {
                    // The content is swapped in the callback given to collapse, not right away.
                    collapse {
                        setStateNoAnim(state)
                    }
                }
            }
        }
    }

    /**
     * Each branch removes all children first, so the container holds at most one content view; any
     * other state leaves the children as they are.
     */
    private fun setStateNoAnim(containerState: ContainerState) {
        when (containerState) {
            ContainerState.RATING -> {
                removeAllViews()
                val ratingView = RatingView(context).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    )
                    setAction(RatingActionListener(this@AdditionalChatContainer))
                    // The theme is copied only if one is set, and only at creation; setting
                    // chatTheme later does not restyle a view already shown.
                    this@AdditionalChatContainer.chatTheme?.let { chatTheme = it }
                }
                addView(ratingView)
                relayout()
            }
            ContainerState.OFFLINE -> {
                removeAllViews()
                // Inflating with this as the parent but attachToRoot false leaves the view
                // unattached until addView below; its layout params are then replaced to give 15dp
                // margins on all sides.
                val offlineView = LayoutInflater.from(context).inflate(
                    R.layout.layout_hc_offline_view,
                    this,
                    false
                ).apply {
                    val layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    )
                    val margin = this@AdditionalChatContainer.context.dpToPx(15)
                    layoutParams.setMargins(margin, margin, margin, margin)
                    this.layoutParams = layoutParams
                }
                chatTheme?.let {
                    val color = it.getColor("chatArea.additionalMessagesBackgroundColor")
                    (offlineView as HcOptRoundCardView).apply {
                        radius = context.dpToPx(7).toFloat()
                        setRoundedCorners(true, true, true, true)
                        setCardBackgroundColor(color)
                        // The text and icon colours are derived from the themed background colour
                        // so that they contrast with it.
                        findViewById<TextView>(R.id.synevikChatOfflineMessageText)
                            .setTextColor(textColorFor(color))
                        findViewById<AppCompatImageView>(R.id.synevikChatOfflineIcon)
                            .setColorFilter(
                                iconColorFor(color),
                                PorterDuff.Mode.SRC_IN
                            )
                    }
                }
                addView(offlineView)
                relayout()
            }
            else -> {
            }
        }
    }

    /**
     * Hides the content without changing currentState, so a direct call leaves the recorded state
     * as it was.
     */
    fun hideLayout() {
        hideContent(false, true)
    }

    fun setListener(listener: RatingListener?) {
        this.listener = listener
    }

    interface RatingListener {
        fun onRatingSelected(rating: Int)
    }
}
