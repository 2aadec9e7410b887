/*
 * Binding holders for three layouts and a global-layout listener that reports a view's height.
 * Only ActivityFilePickerBinding inflates its own layout; the other two holders are built from
 * views that already exist. GlobalLayoutListener needs [view] and [syncSize] set before it is
 * added to a ViewTreeObserver, and it calls [syncSize] only when the height differs from the last
 * one it reported.
 */
package com.synevik.library

import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.synevik.library.utils.views.indicator.AVLoadingIndicatorView
import online.smsvirtual.app.R

class ActivityFilePickerBinding(val root: LinearLayout, val toolbarView: Toolbar) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityFilePickerBinding {
            // Inflated with no parent, so the caller must attach root itself, for example with
            // setContentView.
            val root = inflater.inflate(R.layout.activity_file_picker, null, false) as LinearLayout
            return ActivityFilePickerBinding(root, root.findViewById(R.id.toolbarView))
        }
    }
}

class LayoutDataPlaceholderBinding(
    val root: FrameLayout,
    val placeholderContainer: LinearLayout,
    val placeholderIcon: ImageView,
    val placeholdersSubtitle: TextView,
    val placeholdersTitle: TextView,
    val progressContainer: FrameLayout,
    val progressIndicator: AVLoadingIndicatorView
)

class WelcomeViewBinding(
    val root: CardView,
    val welcomeMessageText: EmojiAppCompatTextView,
    val progressIndicator: AVLoadingIndicatorView,
    val cardView: CardView
)

/** Hands the height of [view] to [syncSize] whenever it changes. */
class GlobalLayoutListener : ViewTreeObserver.OnGlobalLayoutListener {
    var view: View? = null
    var syncSize: ((Int) -> Unit)? = null
    /**
     * Starts at -1 so that the first layout pass reports any real height, even 0.
     */
    private var lastHeight = -1

    override fun onGlobalLayout() {
        // With no view set, the pass is ignored and lastHeight stays as it was.
        val height = view?.height ?: return
        // The listener fires on every global layout pass, so this check keeps repeated passes at
        // the same height from calling [syncSize].
        if (height != lastHeight) {
            lastHeight = height
            syncSize?.invoke(height)
        }
    }
}
