/*
 * Inflates a placeholder layout into this frame and switches it between a text message with
 * optional subtitle and icon, a progress indicator, or neither. The show methods make the
 * placeholder container visible and hide the indicator, while setLoadingIndicator hides the
 * container, so a message and the progress indicator are never shown together. While the view is
 * attached, a GlobalLayoutListener holds this view and a HeightSyncListener that copies a height
 * onto both the placeholder and progress containers. Detaching unregisters that listener and
 * clears both references. Companion extensions wrap showMessage for string resources.
 */
package com.synevik.library.utils.views.placeholder

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import com.synevik.library.GlobalLayoutListener
import com.synevik.library.LayoutDataPlaceholderBinding
import com.synevik.library.logD
import online.smsvirtual.app.R

internal class PlaceholderView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs, DEFAULT_STYLE_ATTR) {

    /**
     * The layout is inflated without attaching and then added by hand, so its root becomes a child
     * of this frame. The binding is built from looked-up children, so a missing id throws during
     * construction.
     */
    private val binding: LayoutDataPlaceholderBinding =
        LayoutInflater
            .from(context)
            .inflate(R.layout.layout_data_placeholder, this, false)
            .apply { addView(this) }
            .let { rootView ->
                LayoutDataPlaceholderBinding(
                    rootView as FrameLayout,
                    rootView.requiredViewById(R.id.placeholder_container),
                    rootView.requiredViewById(R.id.placeholder_icon),
                    rootView.requiredViewById(R.id.placeholders_subtitle),
                    rootView.requiredViewById(R.id.placeholders_title),
                    rootView.requiredViewById(R.id.progress_container),
                    rootView.requiredViewById(R.id.progress_indicator)
                )
            }

    private val layoutListener: GlobalLayoutListener = GlobalLayoutListener()

    init {
        binding.run {
            // The indicator starts hidden, so nothing loads visibly until a caller asks for it.
            progressIndicator.hide()
        }
    }

    /**
     * The cast to T is unchecked, so a view of the wrong type fails with a ClassCastException
     * where the result is used, not here.
     */
    private fun <T> View.requiredViewById(@IdRes id: Int): T {
        @Suppress("UNCHECKED_CAST")
        return findViewById<View>(id) as T? ?: missingView(id)
    }

    /**
     * Returning Nothing lets the elvis above compile. The message names the id by its resource
     * name.
     */
    private fun View.missingView(@IdRes id: Int): Nothing {
        val resourceName = resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    fun hidePlaceholder() {
        binding.run {
            progressIndicator.hide()
            placeholderContainer.visibility = GONE
        }
    }

    fun showPlaceholder(
        @StringRes title: Int,
        @StringRes subtitle: Int,
        @DrawableRes icon: Int?
    ) {
        val titleText = context.getString(title)
        val subtitleText = context.getString(subtitle)
        binding.run {
            placeholderContainer.visibility = VISIBLE
            // A blank subtitle, such as an empty or spaces-only string, collapses its row. Its
            // text is still assigned below.
            placeholdersSubtitle.visibility = if (subtitleText.isNotBlank()) VISIBLE else GONE
            progressIndicator.hide()
            placeholderIcon.run {
                // A null icon only hides the image and leaves the earlier image resource in place.
                visibility = if (icon != null) VISIBLE else GONE
                if (icon != null) setImageResource(icon)
            }
            placeholdersTitle.text = titleText
            placeholdersSubtitle.text = subtitleText
        }
    }

    fun showMessage(
        message: CharSequence?,
        @DrawableRes icon: Int?
    ) {
        binding.run {
            placeholderContainer.visibility = VISIBLE
            // The subtitle is always hidden here, so text left over from showPlaceholder never
            // shows beside the message.
            placeholdersSubtitle.visibility = GONE
            progressIndicator.hide()
            placeholderIcon.run {
                visibility = if (icon != null) VISIBLE else GONE
                if (icon != null) setImageResource(icon)
            }
            placeholdersTitle.text = message
        }
    }

    fun stopLoadingAnimation(fade: Boolean) {
        if (fade) {
            binding.progressIndicator.run {
                // Fade out the indicator unless it is already hidden
                if (!dismissed && visibility != GONE) {
                    startAnimation(fadeOut)
                    visibility = GONE
                }
            }
        } else {
            binding.progressIndicator.hide()
        }
    }

    /**
     * When loading ends, the container stays GONE after setLoadingIndicator(true) until a show
     * method runs again.
     */
    fun setLoadingState(isLoading: Boolean) {
        if (isLoading){
            setLoadingIndicator(true)
        } else {
            stopLoadingAnimation(true)
        }
    }

    fun setLoadingIndicator(active: Boolean) {
        binding.run {
            // The container is hidden even when active is false, so setLoadingIndicator(false)
            // leaves the view blank.
            placeholderContainer.visibility = GONE
            if (active) {
                progressIndicator.show()
            } else {
                progressIndicator.hide()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        layoutListener.run {
            view = this@PlaceholderView
            // A new HeightSyncListener is created on each attach and writes into this instance's
            // binding.
            syncSize = HeightSyncListener()
        }
        viewTreeObserver?.addOnGlobalLayoutListener(layoutListener)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        layoutListener.run {
            logD("GlobalLayoutListener", "view is null: ${view == null}")
            // Removal goes through the stored view's observer. Both fields are then cleared, so
            // the listener keeps no view after detaching.
            view?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
            syncSize = null
            view = null
        }
    }

    internal inner class HeightSyncListener : (Int) -> Unit {

        override fun invoke(height: Int) {
            binding.placeholderContainer.run {
                val newLayoutParams: ViewGroup.LayoutParams = layoutParams
                newLayoutParams.height = height
                // The params are assigned back so the new height takes effect. A height of 100
                // sets both containers to 100 pixels.
                layoutParams = newLayoutParams
            }
            binding.progressContainer.run {
                val newLayoutParams: ViewGroup.LayoutParams = layoutParams
                newLayoutParams.height = height
                layoutParams = newLayoutParams
            }
        }
    }

    fun setPlaceholderColor(color: Int) {
        binding.placeholdersTitle.setTextColor(color)
        binding.placeholdersSubtitle.setTextColor(color)
    }

    fun setProgressColor(color: Int) {
        binding.progressIndicator.setIndicatorColor(color)
    }

    companion object {

        /**
         * Zero is passed as defStyleAttr, so no default style attribute is applied.
         */
        const val DEFAULT_STYLE_ATTR = 0

        /**
         * These extensions live in the companion object, so callers must import them. Both show
         * text with no icon.
         */
        fun PlaceholderView.showNoFilesFound() {
            showMessage(context.getString(R.string.hc_no_files_found), null)
        }

        fun PlaceholderView.showMessageResource(
            @StringRes message: Int
        ) {
            showMessage(context.getString(message), null)
        }
    }
}
