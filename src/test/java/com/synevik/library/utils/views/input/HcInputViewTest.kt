/*
 * Tests HcInputView, the chat's message input, inside a bare AppCompatActivity with the default
 * theme applied on creation. The state helper sets an InputState and runs the main looper for a
 * second, so visibility changes and animations finish before the view is checked. The tests cover
 * several areas: the send button's enabling and colours, the layout each state gives, and how
 * messageText reshapes the typed text per state. They also cover the options card and content
 * committed by a keyboard. Koin is stopped after each test.
 */
package com.synevik.library.utils.views.input

import android.content.ClipDescription
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputContentInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.inputmethod.InputContentInfoCompat
import com.synevik.library.ChatOption
import com.synevik.library.ChatTheme
import com.synevik.library.core.options.design.HCMessageAreaTheme
import com.synevik.library.core.options.design.HCTheme
import com.synevik.library.utils.views.edit_text.RichEditText
import com.synevik.library.utils.views.input.HcInputView.InputState
import online.smsvirtual.app.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HcInputViewTest {

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    /**
     * The view is placed and themed once here; tests that need another theme call applyTheme again
     * on the same view.
     */
    private val input = HcInputView(activity, Robolectric.buildAttributeSet().build()).also {
        activity.setContentView(it)
        it.applyTheme(ChatTheme(activity, HCTheme()))
    }
    /**
     * The raw text field; messageText is read from it but reshaped by the current state.
     */
    private val field = input.findViewById<EditText>(R.id.edtMsg)

    @After
    fun stop() {
        stopKoin()
    }

    private fun state(state: InputState) {
        input.setState(state)
        // Runs queued main-thread work and animations for one second, so the new state's
        // visibilities are final.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun visible(id: Int) = input.findViewById<View>(id).visibility

    @Test
    fun themedInputSendsWhatIsTyped() {
        val sent = mutableListOf<String>()
        // The listener reads messageText at tap time, so it records whatever the field holds then.
        input.setSendClickListener { sent += input.messageText }
        state(InputState.INPUT_WITH_ATTACHMENTS)

        assertTrue(input.isShown && input.height > 0)
        // With the default theme the send control is the icon, so the text button is gone, and
        // this state shows the attachments button.
        assertEquals(View.VISIBLE, visible(R.id.buttonAttachments))
        assertEquals(View.GONE, visible(R.id.btnSendText))
        assertEquals(activity.getColor(R.color.hc_text), field.currentTextColor)
        field.setText("Hello")
        input.findViewById<View>(R.id.btnSendIcon).performClick()
        assertEquals(listOf("Hello"), sent)
    }

    @Test
    fun sendIsEnabledOnlyWithText() {
        val send = input.findViewById<View>(R.id.btnSendIcon)
        // Whitespace alone keeps send disabled; any non-blank character enables it.
        field.setText(" ")
        assertFalse(send.isEnabled)
        field.setText("a")
        assertTrue(send.isEnabled)
    }

    @Test
    fun textButtonTakesTheMainColourOrTheBubbleColour() {
        val textTheme = HCTheme(messageArea = HCMessageAreaTheme(buttonType = HCMessageAreaTheme.ButtonType.TEXT))
        val sendText = input.findViewById<TextView>(R.id.btnSendText)
        // With buttonType TEXT the text button shows in the accent colour; a mainColor passed to
        // ChatTheme takes precedence over it.
        input.applyTheme(ChatTheme(activity, textTheme))
        assertEquals(View.VISIBLE, sendText.visibility)
        assertEquals(activity.getColor(R.color.hc_accent), sendText.currentTextColor)
        input.applyTheme(ChatTheme(activity, textTheme, mainColor = 0xFF00FF00.toInt()))
        assertEquals(0xFF00FF00.toInt(), sendText.currentTextColor)
    }

    @Test
    fun floatStateAcceptsAtMostFiveDecimals() {
        state(InputState.INPUT_FLOAT)
        // 12.34567 already has five decimals, so appending an 8 is rejected and the text is
        // unchanged.
        field.setText("12.34567")
        field.text.append("8")
        assertEquals("12.34567", field.text.toString())
    }

    @Test
    fun eachStateLaysOutTheInput() {
        state(InputState.CLOSED)
        // CLOSED makes the message area INVISIBLE, so it keeps its space, and shows the
        // closed-chat placeholder.
        assertEquals(View.INVISIBLE, visible(R.id.message_area))
        assertEquals(View.VISIBLE, visible(R.id.closed_chat_placeholder_view))

        state(InputState.INPUT_DATE)
        assertEquals(View.VISIBLE, visible(R.id.message_area))
        assertEquals(View.GONE, visible(R.id.closed_chat_placeholder_view))
        assertEquals(View.VISIBLE, visible(R.id.message_area_block))
        // Entering INPUT_DATE fills the field with today's date in MM / dd / yyyy form.
        assertEquals(SimpleDateFormat("MM / dd / yyyy", Locale.US).format(Date()), field.text.toString())

        field.setText("kept")
        // A repeated INPUT_DATE is ignored and NONE changes nothing, so the typed text survives
        // instead of being reset to today's date.
        state(InputState.INPUT_DATE)
        state(InputState.NONE)
        assertEquals("kept", field.text.toString())

        state(InputState.INPUT_ONLY)
        assertEquals(View.GONE, visible(R.id.message_area_block))

        // HIDDEN hides the whole view, and the block stays gone as well.
        state(InputState.HIDDEN)
        assertFalse(input.isShown)
        assertEquals(View.GONE, visible(R.id.message_area_block))
    }

    @Test
    fun messageTextIsReadAsTheStateSays() {
        field.setText(" example.com ")
        // Outside special states the text comes back as typed, spaces included.
        assertEquals(" example.com ", input.messageText)
        state(InputState.INPUT_ONLY_URL)
        assertEquals("http://example.com", input.messageText)
        state(InputState.INPUT_DATE)
        field.setText("03 / 09 / 2026")
        assertEquals("2026-03-09", input.messageText)
        state(InputState.INPUT_FLOAT)
        field.setText(".5")
        assertEquals("0.5", input.messageText)
    }

    @Test
    fun pickedOptionReachesTheListener() {
        val picked = mutableListOf<String>()
        input.setListener(object : HcInputView.OptionSelectListener {
            override fun onOptionSelected(option: ChatOption) {
                picked += option.text
            }
        })
        input.addOptionsCard(2, listOf("Yes", "No", "Later").map { ChatOption(it) })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val container = input.findViewById<ViewGroup>(R.id.buttonsContainer)
        assertTrue(container.isShown)
        val card = container.getChildAt(0) as ViewGroup
        val options = (card.getChildAt(0) as ViewGroup).getChildAt(0) as LinearLayout
        // The three options land in two rows: the first holds Yes and No, and the first child of
        // the second row is Later.
        assertEquals(2, options.childCount)
        (options.getChildAt(1) as LinearLayout).getChildAt(0).performClick()
        assertEquals(listOf("Later"), picked)
    }

    @Test
    fun insertedImageReachesTheRichTextListener() {
        val received = mutableListOf<Uri>()
        input.setRichTextListener(object : RichEditText.Listener {
            override fun onContentInserted(content: InputContentInfoCompat) {
                received += content.contentUri
            }
        })
        val image = Uri.parse("content://keyboard/image.png")
        // Commits an image through the field's InputConnection as a keyboard would; the
        // RichEditText listener receives the same content URI.
        field.onCreateInputConnection(EditorInfo())!!
            .commitContent(InputContentInfo(image, ClipDescription("image", arrayOf("image/png"))), 0, null)
        assertEquals(listOf(image), received)
    }
}
