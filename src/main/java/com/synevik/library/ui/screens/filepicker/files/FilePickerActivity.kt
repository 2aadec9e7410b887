/*
 * Hosts a photo or document picker and returns the picked paths to the caller as a string list.
 * The "EXTRA_PICKER_TYPE" extra chooses the picker: 17 means media, and any other value means
 * documents. Selection state lives in the shared PickerConfig object, which onCreate seeds from
 * the incoming list and the hosted fragment changes. onSelectionChanged refreshes the toolbar
 * title and, in single-pick mode, finishes at once. The done action and an OK result for request
 * 235 also finish with the current list, while back or up clears PickerConfig's lists and limit
 * and cancels.
 */
package com.synevik.library.ui.screens.filepicker.files

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.synevik.library.ActivityFilePickerBinding
import com.synevik.library.BaseActivity
import com.synevik.library.DocPickerFragment
import com.synevik.library.FileType
import com.synevik.library.FilePickerViewModel
import com.synevik.library.MediaPickerFragment
import com.synevik.library.PickerCallbacks
import com.synevik.library.PickerConfig
import com.synevik.library.SelectionListener
import com.synevik.library.addFragment
import online.smsvirtual.app.R
import org.koin.androidx.viewmodel.ext.android.viewModel

internal class FilePickerActivity : BaseActivity(), SelectionListener, PickerCallbacks.Callback,
    DocPickerFragment.Callback, MediaPickerFragment.Callback {

    private lateinit var binding: ActivityFilePickerBinding
    /**
     * Holds the raw type extra: 17 selects photos and any other value selects documents. It stays
     * 0 until onCreate reads the intent.
     */
    private var pickerType = 0

    private val viewModel by viewModel<FilePickerViewModel>()

    override fun onSelectionChanged() {
        val totalCount = PickerConfig.getTotalCount()
        updateTitle(totalCount)
        // When limit is 1 and total count is 1, the first pick ends the picker. It returns the
        // photo list for type 17 and the document list otherwise.
        if (PickerConfig.limit == 1 && totalCount == 1) {
            when (pickerType) {
                17 -> finishWithSelection(PickerConfig.selectedPhotos)
                else -> finishWithSelection(PickerConfig.selectedDocs)
            }
        }
    }

    /**
     * The result key follows the picker type, so the caller reads photos from "SELECTED_PHOTOS"
     * and documents from "SELECTED_DOCS".
     */
    private fun finishWithSelection(selected: ArrayList<String>) {
        val result = Intent()
        when (pickerType) {
            17 -> result.putStringArrayListExtra("SELECTED_PHOTOS", selected)
            else -> result.putStringArrayListExtra("SELECTED_DOCS", selected)
        }
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    private fun updateTitle(selectedCount: Int) {
        val limit = PickerConfig.limit
        // With limit -1 and 3 selected, the title is hc_attachments_num formatted with 3. With
        // limit 5 and 2 selected, it is hc_attachments_title_text formatted with (2, 5). With
        // nothing selected, or a limit of 0 or another negative value, it falls back to the
        // select-photo or select-document prompt.
        val title = when {
            limit == -1 && selectedCount > 0 -> getString(R.string.hc_attachments_num).format(selectedCount)
            limit > 0 && selectedCount > 0 -> getString(R.string.hc_attachments_title_text).format(selectedCount, limit)
            else -> when (pickerType) {
                17 -> getString(R.string.hc_select_photo_text)
                else -> getString(R.string.hc_select_doc_text)
            }
        }
        binding.toolbarView.title = title
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On OK the picker finishes with the current list. Any other result for request 235 keeps
        // the picker open and recomputes the title from PickerConfig's count.
        if (requestCode == 235) {
            if (resultCode == Activity.RESULT_OK) {
                when (pickerType) {
                    17 -> finishWithSelection(PickerConfig.selectedPhotos)
                    else -> finishWithSelection(PickerConfig.selectedDocs)
                }
            } else {
                updateTitle(PickerConfig.getTotalCount())
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Clearing the shared lists and setting limit back to -1 keeps this session's picks and
        // document types out of the next picker launch.
        PickerConfig.selectedDocs.clear()
        PickerConfig.selectedPhotos.clear()
        PickerConfig.docTypes.clear()
        PickerConfig.limit = -1
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityFilePickerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        intent?.let { intent ->
            val selected = intent.getStringArrayListExtra("SELECTED_PHOTOS")
            // A missing type extra defaults to 17, so the media picker opens.
            val type = intent.getIntExtra("EXTRA_PICKER_TYPE", 17)
            pickerType = type
            // Seeding happens only when the caller passes a "SELECTED_PHOTOS" list. The document
            // picker is seeded from that same key.
            if (selected != null) {
                // In single-pick mode the earlier choice is dropped, so the first new pick can
                // bring the count to the 1 that onSelectionChanged finishes on.
                if (PickerConfig.limit == 1) selected.clear()
                PickerConfig.reset()
                // 1 selects media, 2 selects documents
                when (type) {
                    17 -> PickerConfig.setup(
                        selectedItems = selected,
                        pickerType = 1
                    )
                    else -> PickerConfig.setup(
                        selectedItems = selected,
                        pickerType = 2
                    )
                }
            }
            updateTitle(PickerConfig.getTotalCount())
            when (type) {
                17 -> {
                    supportFragmentManager.addFragment(MediaPickerFragment(), "HCMediaPickerFragment")
                }
                else -> {
                    // Document types are added only when PickerConfig reports it needs them. Each
                    // entry groups extensions under one label, so a .docx file falls under DOC,
                    // and TXT reuses the unknown-file icon.
                    if (PickerConfig.needsDocTypes) {
                        PickerConfig.docTypes.add(
                            FileType(
                                name = "PDF",
                                extensions = arrayOf("pdf"),
                                icon = R.drawable.ic_hc_file_pdf
                            )
                        )
                        PickerConfig.docTypes.add(
                            FileType(
                                name = "DOC",
                                extensions = arrayOf("doc", "docx", "dot", "dotx"),
                                icon = R.drawable.ic_hc_file_doc
                            )
                        )
                        PickerConfig.docTypes.add(
                            FileType(
                                name = "PPT",
                                extensions = arrayOf("ppt", "pptx"),
                                icon = R.drawable.ic_hc_file_ppt
                            )
                        )
                        PickerConfig.docTypes.add(
                            FileType(
                                name = "XLS",
                                extensions = arrayOf("xls", "xlsx"),
                                icon = R.drawable.ic_hc_file_xls
                            )
                        )
                        PickerConfig.docTypes.add(
                            FileType(
                                name = "TXT",
                                extensions = arrayOf("txt"),
                                icon = R.drawable.ic_hc_file_unknown
                            )
                        )
                    }
                    supportFragmentManager.addFragment(DocPickerFragment(), "HCDocPickerFragment")
                }
            }
        }

        // Set up after the title, so that the toolbar keeps it rather than the window's title.
        setSupportActionBar(binding.toolbarView)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The theme comes from the view model's theme holder and is applied once, after the
        // toolbar is installed.
        applyTheme(viewModel.themeHolder.theme)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.hc_file_picker, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_done -> {
                when (pickerType) {
                    17 -> finishWithSelection(PickerConfig.selectedPhotos)
                    else -> finishWithSelection(PickerConfig.selectedDocs)
                }
                true
            }
            // The toolbar's up arrow takes the back path, so it also clears the shared state and
            // returns RESULT_CANCELED.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * A back request from the base activity goes through the same clearing and cancel path.
     */
    override fun onBackRequested() {
        onBackPressed()
    }

}
