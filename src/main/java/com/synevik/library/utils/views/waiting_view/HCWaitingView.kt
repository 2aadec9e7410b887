/*
 * Inflates a card layout into this LinearLayout and wraps its message text and progress indicator
 * in a binding, failing construction if either child is absent. setTheme then recolors the card,
 * text and indicator from the given theme.
 */
package com.synevik.library.utils.views.waiting_view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.synevik.library.ThemeColors
import com.synevik.library.ViewUtils
import com.synevik.library.WelcomeViewBinding
import com.synevik.library.core.options.design.HCTheme
import com.synevik.library.utils.views.indicator.AVLoadingIndicatorView
import online.smsvirtual.app.R

class HCWaitingView(
    context: Context, attrs: AttributeSet?
) : LinearLayout(context, attrs) {

    @JvmField
    val binding: WelcomeViewBinding

    init {
        // Inflated with attachToRoot false and then added explicitly, so the card becomes the
        // single child of this layout.
        val view = LayoutInflater.from(context).inflate(R.layout.layout_hc_welcome_view, this, false)
        addView(view)
        // Id of the first required child that could not be found
        var missingId = R.id.synevikChatWelcomeMessageText
        var created: WelcomeViewBinding? = null
        val welcomeMessageText =
            ViewUtils.findChildViewById(view, R.id.synevikChatWelcomeMessageText) as EmojiAppCompatTextView?
        if (welcomeMessageText != null) {
            // missingId advances only after each lookup succeeds, so the exception names the first
            // child that was not found.
            missingId = R.id.progress_waiting
            val progressIndicator =
                ViewUtils.findChildViewById(view, R.id.progress_waiting) as AVLoadingIndicatorView?
            if (progressIndicator != null) {
                // The root view serves both as the binding root and as cardView, and the cast
                // throws if the layout root is not a CardView.
                val cardView = view as CardView
                created = WelcomeViewBinding(cardView, welcomeMessageText, progressIndicator, cardView)
            }
        }
        if (created == null) {
            val resourceName = view.resources.getResourceName(missingId)
            throw NullPointerException("Missing required view with ID: $resourceName")
        }
        binding = created
    }

    fun setTheme(theme: HCTheme) {
        val systemTheme = theme.systemAlerts
        val chatAreaTheme = theme.chatArea

        // The card background and text use the systemAlerts colors, while the indicator uses the
        // chatArea progress color.
        binding.cardView.setCardBackgroundColor(
            ThemeColors.resolveColor(this, systemTheme.welcomeScreenBackgroundColor)
        )
        binding.welcomeMessageText.setTextColor(
            ThemeColors.resolveColor(this, systemTheme.welcomeScreenTextColor)
        )
        binding.progressIndicator.setIndicatorColor(
            ThemeColors.resolveColor(this, chatAreaTheme.progressViewsColor)
        )
    }
}
