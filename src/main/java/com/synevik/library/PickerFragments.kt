/*
 * Lets the user pick files in a multiple-choice list. PickerFragment asks for storage permission
 * when its view is made, queries MediaStore on a background thread once access is granted, and
 * ticks the rows already held in the shared PickerConfig list. Subclasses supply that list, the
 * query and each row's icon. Every tap writes straight into PickerConfig and calls the host
 * activity's SelectionListener. A denial calls its PickerCallbacks.Callback, so the host must
 * implement both or the casts throw ClassCastException.
 */
package com.synevik.library

import android.Manifest
import android.content.ContentResolver
import android.content.ContentUris
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toDrawable
import androidx.fragment.app.Fragment
import com.synevik.library.utils.views.placeholder.PlaceholderView
import com.synevik.library.utils.views.placeholder.PlaceholderView.Companion.showNoFilesFound
import online.smsvirtual.app.R
import kotlin.concurrent.thread

/**
 * Lists the device's files from MediaStore for the user to tick, up to [PickerConfig.limit],
 * and tells the host activity of each change. Without storage access it goes back.
 */
abstract class PickerFragment : Fragment(R.layout.fragment_hc_picker) {

    /**
     * Photos are built with icon 0, because MediaPickerFragment replaces iconOf.
     */
    protected class Item(val uri: Uri, val name: String, @DrawableRes val icon: Int)

    /** Where this picker's picks go. */
    protected abstract val selected: ArrayList<String>

    /** Reads the files; runs off the main thread. */
    protected abstract fun query(resolver: ContentResolver): List<Item>

    protected open fun iconOf(item: Item): Drawable? = ContextCompat.getDrawable(requireContext(), item.icon)

    /**
     * Registered as a field initializer, so it exists before the fragment is created, as the
     * Activity Result API needs.
     */
    private val storageAccess = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) load() else (requireActivity() as PickerCallbacks.Callback).onBackRequested()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Asked on every view creation; if access is already held, the callback gets true at once
        // and the list loads.
        storageAccess.launch(
            if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES
            else Manifest.permission.READ_EXTERNAL_STORAGE
        )
    }

    private fun load() {
        // Views and resolver are taken here on the main thread; the worker thread touches only the
        // resolver.
        val list = requireView().findViewById<ListView>(R.id.picker_list)
        val placeholder = requireView().findViewById<PlaceholderView>(R.id.picker_placeholder)
        val resolver = requireContext().contentResolver
        // The loading state lasts until the posted block below ends it.
        placeholder.setLoadingState(true)
        thread {
            val items = query(resolver)
            // Posted through the list so the views are updated on the main thread.
            list.post {
                placeholder.setLoadingState(false)
                // An empty result shows the no-files placeholder, and the empty adapter is still
                // set.
                if (items.isEmpty()) placeholder.showNoFilesFound()
                list.adapter = object : ArrayAdapter<Item>(list.context, android.R.layout.simple_list_item_multiple_choice, items) {
                    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                        (super.getView(position, convertView, parent) as TextView).apply {
                            // Replaces the adapter's default text, which would be Item's toString,
                            // with the file name.
                            text = items[position].name
                            // iconOf runs on every bind, so for photos a thumbnail is read each
                            // time a row is shown.
                            setCompoundDrawablesWithIntrinsicBounds(iconOf(items[position]), null, null, null)
                        }
                }
                // Earlier picks are ticked again by comparing URI strings with the shared list.
                items.forEachIndexed { position, item -> list.setItemChecked(position, item.uri.toString() in selected) }
                // In multiple-choice mode the ListView flips the tick before this listener runs,
                // so toggle reads the new state.
                list.setOnItemClickListener { _, _, position, _ -> toggle(list, position, items[position].uri.toString()) }
            }
        }
    }

    /**
     * Example: with limit 3, two photos and one document already picked, the total is 3, which is
     * not below 3, so the new tick is undone. The listener is told even when a tick is refused.
     */
    private fun toggle(list: ListView, position: Int, uri: String) {
        when {
            !list.isItemChecked(position) -> selected.remove(uri)
            PickerConfig.limit == -1 || PickerConfig.getTotalCount() < PickerConfig.limit -> selected.add(uri)
            else -> list.setItemChecked(position, false)
        }
        (requireActivity() as SelectionListener).onSelectionChanged()
    }

    /** The rows of [uri], newest first, as items made by [item]; rows it gives null for are left out. */
    protected fun ContentResolver.items(uri: Uri, item: (Uri, String) -> Item?): List<Item> =
        query(
            uri,
            arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME),
            null,
            null,
            "${MediaStore.MediaColumns.DATE_ADDED} DESC"
        )?.use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getLong(0) to cursor.getString(1).orEmpty() else null }
                .mapNotNull { (id, name) -> item(ContentUris.withAppendedId(uri, id), name) }
                .toList()
        }.orEmpty()
}

/** Lists the device's photos, each with its thumbnail, into [PickerConfig.selectedPhotos]. */
class MediaPickerFragment : PickerFragment() {

    interface Callback : SelectionListener, PickerCallbacks.Callback

    /**
     * A getter, so it always reads PickerConfig's current list.
     */
    override val selected get() = PickerConfig.selectedPhotos

    override fun query(resolver: ContentResolver) =
        resolver.items(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) { uri, name -> Item(uri, name, 0) }

    /**
     * Reads the small thumbnail by the row ID taken from the item's content URI; with no bitmap
     * the row has no icon.
     */
    @Suppress("DEPRECATION")
    override fun iconOf(item: Item) = MediaStore.Images.Thumbnails.getThumbnail(
        requireContext().contentResolver,
        ContentUris.parseId(item.uri),
        MediaStore.Images.Thumbnails.MICRO_KIND,
        null
    )?.toDrawable(resources)
}

/**
 * Lists the device's documents whose extension is in [PickerConfig.docTypes], with their type's
 * icon, into [PickerConfig.selectedDocs].
 */
class DocPickerFragment : PickerFragment() {

    interface Callback : SelectionListener, PickerCallbacks.Callback

    override val selected get() = PickerConfig.selectedDocs

    override fun query(resolver: ContentResolver) = resolver.items(MediaStore.Files.getContentUri("external")) { uri, name ->
        val extension = name.substringAfterLast('.', "").lowercase()
        // The first matching type's icon is used; with no match, or no doc types at all, the row
        // is left out.
        PickerConfig.docTypes.firstOrNull { extension in it.extensions }?.let { Item(uri, name, it.icon) }
    }
}
