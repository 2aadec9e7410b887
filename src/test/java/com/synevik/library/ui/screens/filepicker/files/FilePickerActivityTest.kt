/*
 * Exercises FilePickerActivity under Robolectric against MediaStoreRows, a provider registered
 * under MediaStore's authority. It answers every query from a shared map keyed by the content URI
 * path the picker asks for. Each test fills that map and starts the activity with a picker type
 * and an optional preselection; the asserted titles show that type 17 lists photos and type 2
 * lists documents. It then waits for the list adapter, ticks rows and reads the result Intent.
 * PickerConfig is process-wide state that the activity and the tests share, so setup resets it and
 * several tests check what the activity leaves in it.
 */
package com.synevik.library.ui.screens.filepicker.files

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.synevik.library.PickerConfig
import online.smsvirtual.app.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** MediaStore as the device holds it: the display names of its rows, by content URI path. */
class MediaStoreRows : ContentProvider() {
    /**
     * Ignores projection, selection and order: every query returns _ID and DISPLAY_NAME for the
     * names stored under the URI's path, with ids counting from 1, so result URIs end in /1, /2
     * and so on; a path with no entry gives an empty cursor.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME)).apply {
            rows[uri.path].orEmpty().forEachIndexed { index, name -> addRow(arrayOf(index + 1L, name)) }
        }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * Shared by every instance and every test, and cleared in setup so one test's rows never
         * reach the next.
         */
        val rows = mutableMapOf<String, List<String>>()
    }
}

@RunWith(RobolectricTestRunner::class)
class FilePickerActivityTest {

    private val photos = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    private val files = MediaStore.Files.getContentUri("external")

    @Before
    fun device() {
        // Granted up front so the picker can read storage at once; deniedStorageAccessGoesBack
        // revokes it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // Registering under MediaStore.AUTHORITY routes the activity's MediaStore queries to
        // MediaStoreRows.
        Robolectric.setupContentProvider(MediaStoreRows::class.java, MediaStore.AUTHORITY)
        MediaStoreRows.rows.clear()
        // Besides reset, docTypes is emptied and the limit set to -1, the value a cancel is
        // expected to restore.
        PickerConfig.reset()
        PickerConfig.docTypes.clear()
        PickerConfig.limit = -1
    }

    @After
    fun stop() {
        stopKoin()
    }

    /**
     * Builds the launch Intent from the picker type and preselected paths and runs the activity
     * through setup; a null selection is passed through as the extra's value, while the default is
     * an empty list.
     */
    private fun start(type: Int, selected: List<String>? = arrayListOf()) = Robolectric.buildActivity(
        FilePickerActivity::class.java,
        Intent().putExtra("EXTRA_PICKER_TYPE", type).putStringArrayListExtra("SELECTED_PHOTOS", selected?.let(::ArrayList))
    ).setup().get()

    /** The picker's list, once the fragment has read the files. */
    private fun Activity.loadedList(): ListView {
        val list = findViewById<ListView>(R.id.picker_list)
        // The adapter is set only once the fragment has read the files, so this sleeps 10 ms and
        // drains the main looper until it appears.
        while (list.adapter == null) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return list
    }

    /**
     * Clicks each position as a tap would, with the position as item id, so the list's own click
     * handling and the limit rules apply.
     */
    private fun ListView.tick(vararg positions: Int) = positions.forEach { performItemClick(this, it, it.toLong()) }

    private fun Activity.title() = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbarView).title.toString()

    @Test
    fun photosTickedAreReturnedOnDone() {
        MediaStoreRows.rows[photos.path!!] = listOf("a.jpg", "b.jpg", "c.jpg")
        val activity = start(17)
        val list = activity.loadedList()
        assertEquals(3, list.count)

        // Rows 0 and 2 carry cursor ids 1 and 3, so the title counts 2 and the result holds
        // photos/1 and photos/3.
        list.tick(0, 2)
        assertEquals("2", activity.title())
        shadowOf(activity).clickMenuItem(R.id.action_done)

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(listOf("$photos/1", "$photos/3"), shadowOf(activity).resultIntent.getStringArrayListExtra("SELECTED_PHOTOS"))
    }

    @Test
    fun documentsOfTheKnownTypesAreListedAndReturned() {
        // song.mp3 matches none of the document types, so only three of the four rows are listed,
        // in cursor order.
        MediaStoreRows.rows[files.path!!] = listOf("report.pdf", "song.mp3", "sheet.xlsx", "notes.txt")
        val activity = start(2)
        val list = activity.loadedList()
        assertEquals(listOf("report.pdf", "sheet.xlsx", "notes.txt"), (0 until list.count).map {
            (list.adapter.getView(it, null, list) as TextView).text.toString()
        })

        // Positions 0 and 1 are report.pdf and sheet.xlsx, whose cursor ids are 1 and 3; the
        // filtered row's id 2 never appears.
        list.tick(0, 1)
        shadowOf(activity).clickMenuItem(R.id.action_done)

        assertEquals(listOf("$files/1", "$files/3"), shadowOf(activity).resultIntent.getStringArrayListExtra("SELECTED_DOCS"))
        // A second picker keeps the five document types instead of adding them again.
        start(2)
        assertEquals(listOf("PDF", "DOC", "PPT", "XLS", "TXT"), PickerConfig.docTypes.map { it.name })
    }

    @Test
    fun singleItemLimitFinishesOnTheFirstPick() {
        MediaStoreRows.rows[photos.path!!] = listOf("a.jpg", "b.jpg")
        // With a limit of 1 the preselected "old" does not block the tick: the first pick replaces
        // it, finishes the activity and returns only photos/2.
        PickerConfig.limit = 1
        val activity = start(17, listOf("old"))
        activity.loadedList().tick(1)

        assertTrue(activity.isFinishing)
        assertEquals(listOf("$photos/2"), shadowOf(activity).resultIntent.getStringArrayListExtra("SELECTED_PHOTOS"))
    }

    @Test
    fun limitStopsTicking() {
        MediaStoreRows.rows[photos.path!!] = listOf("a.jpg", "b.jpg", "c.jpg")
        PickerConfig.limit = 2
        val activity = start(17)
        val list = activity.loadedList()
        // The third tick is refused at the limit of 2: the selection stays at ids 1 and 2, row 2
        // stays unchecked and the title reads count of limit.
        list.tick(0, 1, 2)

        assertEquals(listOf("$photos/1", "$photos/2"), PickerConfig.selectedPhotos)
        assertEquals(false, list.isItemChecked(2))
        assertEquals("2 of 2", activity.title())
    }

    @Test
    fun titleShowsTheCountTheLimitOrTheAsk() {
        // With nothing selected the title asks for the picker's type, with a selection and no
        // limit it is the bare count, and with a limit it is "count of limit".
        assertEquals("Select photos", start(17).title())
        assertEquals("Select documents", start(2).title())
        assertEquals("3", start(17, listOf("a", "b", "c")).title())
        PickerConfig.limit = 5
        assertEquals("2 of 5", start(17, listOf("a", "b")).title())
    }

    @Test
    fun backAndUpCancelAndClearTheSharedState() {
        PickerConfig.limit = 5
        val activity = start(2, listOf("a"))
        // android.R.id.home is the Up button; it cancels as Back does and also resets
        // PickerConfig, dropping the selection and types and returning the limit to -1.
        shadowOf(activity).clickMenuItem(android.R.id.home)

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        assertEquals(0, PickerConfig.getTotalCount())
        assertTrue(PickerConfig.docTypes.isEmpty())
        assertEquals(-1, PickerConfig.limit)
    }

    @Test
    fun nestedScreenOkFinishesWithTheSelectionAndOtherResultsRefreshTheTitle() {
        val activity = start(17, listOf("a"))
        val nested = Intent("nested")
        // A result for request code 235 that is not OK only refreshes the title from PickerConfig,
        // here 2 after "b" was added directly; an OK result finishes with the whole selection.
        activity.startActivityForResult(nested, 235)
        PickerConfig.selectedPhotos.add("b")
        shadowOf(activity).receiveResult(nested, Activity.RESULT_CANCELED, null)
        assertEquals("2", activity.title())

        activity.startActivityForResult(nested, 235)
        shadowOf(activity).receiveResult(nested, Activity.RESULT_OK, null)
        assertEquals(listOf("a", "b"), shadowOf(activity).resultIntent.getStringArrayListExtra("SELECTED_PHOTOS"))
    }

    @Test
    fun deniedStorageAccessGoesBack() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val activity = start(17)
        val request = shadowOf(activity).lastRequestedPermission
        // Answering the recorded permission request with DENIED drives the activity's own
        // callback, and idling the looper lets the resulting finish run.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun noMatchingFilesShowsThePlaceholder() {
        // With only non-matching rows the list loads empty, so the placeholder shows its no-files
        // text and the progress indicator is hidden.
        MediaStoreRows.rows[files.path!!] = listOf("song.mp3")
        val activity = start(2)
        activity.loadedList()

        val title = activity.findViewById<TextView>(R.id.placeholders_title)
        assertEquals("No files found", title.text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.placeholder_container).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_indicator).visibility)
    }
}
