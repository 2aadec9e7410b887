package com.synevik.library

import android.graphics.drawable.ColorDrawable
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModel
import com.synevik.library.core.options.design.HCTheme
import online.smsvirtual.app.R

/** A document filter: files whose extension is one of [extensions], shown with [icon]. */
class FileType(val name: String, val extensions: Array<String>, @DrawableRes val icon: Int)

/**
 * The picker state that the chat and the picker screens share.
 */
object PickerConfig {
    /**
     * These hold URI strings and live as long as the process, shared by every screen.
     */
    val selectedPhotos = ArrayList<String>()
    val selectedDocs = ArrayList<String>()
    val docTypes = ArrayList<FileType>()

    /** How many items may be picked; -1 is unlimited. */
    var limit = -1

    /**
     * True while no document types are set, so the host still has to supply them.
     */
    val needsDocTypes get() = docTypes.isEmpty()

    /**
     * Photos and documents count against the same limit.
     */
    fun getTotalCount() = selectedPhotos.size + selectedDocs.size

    /**
     * Clears only the picks; docTypes and limit stay.
     */
    fun reset() {
        selectedPhotos.clear()
        selectedDocs.clear()
    }

    /** Takes [selectedItems] as the photos (type 1) or documents (type 2) picked so far. */
    fun setup(selectedItems: ArrayList<String>, pickerType: Int) {
        // Adds to what is there, so call reset first to replace the picks; items already present
        // are added again, and any other type is ignored.
        when (pickerType) {
            1 -> selectedPhotos.addAll(selectedItems)
            2 -> selectedDocs.addAll(selectedItems)
        }
    }
}

interface SelectionListener {
    fun onSelectionChanged()
}

object PickerCallbacks {
    interface Callback {
        fun onBackRequested()
    }
}

/** Holds the SDK's current theme. */
class ThemeHolder {
    var theme = HCTheme()
}

class FilePickerViewModel(val themeHolder: ThemeHolder) : ViewModel()

/**
 * The activity's layout must contain fragment_container; add leaves earlier fragments in place
 * under the new one.
 */
fun FragmentManager.addFragment(fragment: Fragment, tag: String) {
    beginTransaction().add(R.id.fragment_container, fragment, tag).commit()
}

abstract class BaseActivity : AppCompatActivity() {
    /** Gives the screen the theme's background and toolbar colours. */
    fun applyTheme(theme: HCTheme) {
        // The theme holds resource ids, resolved here to colours.
        window.decorView.setBackgroundColor(ContextCompat.getColor(this, theme.chatArea.backgroundColor))
        supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, theme.chatArea.toolbarColor)))
    }
}
