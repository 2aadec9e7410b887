// Stand-in for androidx.emoji's EmojiAppCompatTextView, which no registry serves: a plain
// AppCompatTextView, so emoji show as the device's own font draws them.
package androidx.emoji.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Only the (context, attrs) constructor exists here, unlike androidx.
 */
open class EmojiAppCompatTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs)
