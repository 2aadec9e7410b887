/*
 * An EditText that tells the keyboard it accepts images and passes each image the keyboard commits
 * to its listener. Set the listener before the keyboard commits content, because without one the
 * content is refused.
 */
package com.synevik.library.utils.views.edit_text

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat

/**
 * Edit text that takes images the keyboard inserts and hands them to its listener.
 */
class RichEditText(context: Context, attrs: AttributeSet?) : EditText(context, attrs) {

    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        // Returns null when the base class gives no connection, for example when the view is not
        // editable.
        val connection = super.onCreateInputConnection(outAttrs) ?: return null
        EditorInfoCompat.setContentMimeTypes(outAttrs, arrayOf("image/*"))
        return InputConnectionCompat.createWrapper(connection, outAttrs) { content, flags, _ ->
            val listener = listener ?: return@createWrapper false
            // When the keyboard grants temporary read access, it is claimed before the listener
            // reads the URI.
            if (flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION != 0) {
                content.requestPermission()
            }
            listener.onContentInserted(content)
            true
        }
    }

    /** Receives the content that the keyboard inserts. */
    interface Listener {
        fun onContentInserted(content: InputContentInfoCompat)
    }
}
