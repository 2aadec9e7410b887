/*
 * A chat input bar that inflates its own layout, styles itself from a ChatTheme and switches its
 * controls by input mode. Callers drive it through setState: the new state is stored first, then
 * HIDDEN goes to reset and other changed states run applyState inside expand. applyState clears
 * shared visibility and filters before configuring one mode. messageText reads the stored state to
 * pick the parser. applyTheme must run before anything that reads themeController (getSendButton,
 * addOptionsCard), since that property is lateinit and throws if read unset. Option clicks from
 * the cards are forwarded to one OptionSelectListener.
 */
package com.synevik.library.utils.views.input

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.ShapeDrawable
import android.text.InputFilter
import android.text.Spanned
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible

import com.synevik.library.ChatOption
import com.synevik.library.ChatTheme
import com.synevik.library.DateTextParser
import com.synevik.library.FloatTextParser
import com.synevik.library.MessageTextParser
import com.synevik.library.OptionsView
import com.synevik.library.SendEnablingTextWatcher
import com.synevik.library.UrlTextParser
import com.synevik.library.core.options.design.HCMessageAreaTheme
import com.synevik.library.dpToPx
import com.synevik.library.formatDate
import com.synevik.library.iconColorFor
import com.synevik.library.logD
import com.synevik.library.textColorFor
import com.synevik.library.utils.views.edit_text.RichEditText
import com.synevik.library.utils.views.expandablelayout.HcExpandableLayout
import com.synevik.library.utils.views.optroundcardview.HcOptRoundCardView
import com.synevik.library.withAlpha

import online.smsvirtual.app.R

import java.util.regex.Pattern

internal class HcInputView(context: Context, attrs: AttributeSet) :
    HcExpandableLayout(context, attrs), OptionsView.Listener {

    /**
     * Set only by applyTheme and read by getSendButton and addOptionsCard, so those paths need
     * applyTheme to have run.
     */
    lateinit var themeController: ChatTheme
    private val messageField: RichEditText
    private val bottomOutline: View
    private val messageArea: View
    private val attachmentsButton: ImageView
    private val sendIconButton: ImageView
    private val sendTextButton: TextView
    private val buttonsContainer: FrameLayout
    private val messageAreaBlock: View
    private val closedChatPlaceholder: ViewGroup

    private var listener: OptionSelectListener? = null
    /**
     * Starts as HIDDEN, so a first setState(HIDDEN) is skipped as a repeat and does not reset the
     * view.
     */
    private var state: InputState = InputState.HIDDEN

    /**
     * Kept so getHint returns exactly what setHint last stored.
     */
    private var hint: CharSequence? = null

    val messageText: String
        get() = getMessageTextValue()


    /**
     * The parser follows the current state: for example INPUT_FLOAT parses the field with
     * FloatTextParser, while INPUT_INT, CLOSED and the plain input states all use
     * MessageTextParser.
     */
    private fun getMessageTextValue() = when (state) {
        InputState.INPUT_ONLY_URL -> UrlTextParser()
        InputState.INPUT_DATE -> DateTextParser()
        InputState.INPUT_FLOAT -> FloatTextParser()
        else -> MessageTextParser()
    }.parse(messageField.text)

    init {
        View.inflate(context, R.layout.layout_hc_input_view, this)

        messageField = findViewById(R.id.edtMsg)
        bottomOutline = findViewById(R.id.bottomOutline)
        messageArea = findViewById(R.id.message_area)
        attachmentsButton = findViewById(R.id.buttonAttachments)
        sendIconButton = findViewById(R.id.btnSendIcon)
        sendTextButton = findViewById(R.id.btnSendText)
        buttonsContainer = findViewById(R.id.buttonsContainer)
        messageAreaBlock = findViewById(R.id.message_area_block)
        closedChatPlaceholder = findViewById(R.id.closed_chat_placeholder_view)


        // Runs on any focus change of the layout itself, gained or lost, and moves focus into the
        // message field.
        setOnFocusChangeListener { _, _ ->
            showKeyboard()
        }

        messageArea.setOnClickListener { showKeyboard() }

        messageField.addTextChangedListener(SendEnablingTextWatcher(this))
        // Brings the area to its defaults at creation: attachments hidden, default hint, overlay
        // block hidden.
        resetInputArea()
    }

    /**
     * Picks the button that applyTheme made visible for the themed button type, so senders and
     * enablers act on the button the user sees.
     */
    private fun getSendButton(): View {
        return if (themeController.theme.messageArea.buttonType == HCMessageAreaTheme.ButtonType.ICON) {
            sendIconButton
        } else {
            sendTextButton
        }
    }

    private fun setAttachmentsVisible(isVisible: Boolean) {
        attachmentsButton.isVisible = isVisible
    }

    fun applyTheme(themeController: ChatTheme) {
        this.themeController = themeController

        val theme = themeController.theme

        val isIconVisible = theme.messageArea.buttonType == HCMessageAreaTheme.ButtonType.ICON

        // A main colour wins over the outgoing bubble colour; the result feeds the send text
        // colours below.
        val buttonSendBackgroundColor = if (themeController.hasMainColor()) {
            themeController.requireMainColor()
        } else {
            themeController.getColor("chatArea.outcomingBubbleColor")
        }

        sendIconButton.isVisible = isIconVisible
        sendTextButton.isVisible = isIconVisible.not()

        val backgroundColor = themeController.getColor("messageArea.backgroundColor")

        messageArea.setBackgroundColor(backgroundColor)
        messageField.setTextColor(themeController.getColor("messageArea.inputFieldTextColor"))
        // Without a themed hint colour, the hint uses the text colour chosen for the background at
        // 35% alpha.
        messageField.setHintTextColor(
            themeController.getColorOrNull("messageArea.inputFieldTextHintColor")
                ?: withAlpha(textColorFor(backgroundColor), 0.35f)
        )
        bottomOutline.setBackgroundColor(themeController.getColor("messageArea.outlineColor"))

        attachmentsButton.setImageResource(theme.messageArea.attachmentsIcon)
        sendIconButton.setBackgroundResource(theme.messageArea.buttonSendBackgroundSelector)

        // The attachments icon is tinted only when the theme asks for it; otherwise it keeps its
        // own colours.
        if (theme.shouldPaintIconsAutomatically) {
            attachmentsButton.setColorFilter(
                withAlpha(iconColorFor(backgroundColor), 0.35f),
                PorterDuff.Mode.SRC_IN
            )
        }

        // The send text colour follows the send background colour when a main colour is set or when
        // no button text colour is themed; otherwise the theme's colour resource is used.
        if (themeController.hasMainColor() || themeController.getColorOrNull("messageArea.buttonTextColor") == null) {
            // Enabled text uses the full colour and disabled text the same colour at 20% alpha;
            // the enabled entry comes first so it is matched first.
            sendTextButton.setTextColor(
                ColorStateList(
                    arrayOf(
                        intArrayOf(android.R.attr.state_enabled),
                        intArrayOf(-android.R.attr.state_enabled)
                    ), intArrayOf(
                        buttonSendBackgroundColor,
                        withAlpha(buttonSendBackgroundColor, 0.2f)
                    )
                )
            )
        } else {
            sendTextButton.setTextColor(
                ContextCompat.getColorStateList(
                    context,
                    theme.messageArea.buttonTextColor
                )
            )
        }
    }

    /**
     * Builds a card holding a ScrollView holding an OptionsView and appends it to
     * buttonsContainer. Each call adds another card, and the container is shown once expand
     * finishes.
     */
    fun addOptionsCard(type: Int, options: List<ChatOption>) {
        // The same 15dp value is the card's top margin and the scroll view's padding on every
        // side.
        val padding = context.dpToPx(15)
        HcOptRoundCardView(context).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                setMargins(0, padding, 0, 0)
            }
            cardElevation = context.dpToPx(7).toFloat()
            radius = context.dpToPx(7).toFloat()
            updateCorners()

            ScrollView(context).apply scroll@{
                layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                setPadding(padding, padding, padding, padding)

                OptionsView(context).apply {
                    layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                    themeController = this@HcInputView.themeController
                    removeAllViews()
                    // Arranges the options according to the requested layout type
                    when (OptionsView.Layout.forType[type - 1]) {
                        // type is read as 1-based through forType; value 1 stacks the options in
                        // one right-aligned column, and a value matching no branch adds no option
                        // views.
                        1 -> {
                            orientation = LinearLayout.VERTICAL
                            setGravity(Gravity.END)
                            for (option in options) {
                                val optionView = createOptionView(option, gravity = Gravity.CENTER_VERTICAL or Gravity.END)
                                optionView.layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                                addView(optionView)
                            }
                            val spacing = context.dpToPx(10)
                            // A fully transparent drawable sized 10dp gives an even gap between
                            // options without drawing anything.
                            dividerDrawable = ShapeDrawable().apply {
                                setBounds(0, 0, spacing, spacing)
                                intrinsicWidth = spacing
                                intrinsicHeight = spacing
                                alpha = 0
                            }
                            showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
                        }
                        2 -> {
                            orientation = LinearLayout.HORIZONTAL
                            setGravity(Gravity.START)
                            // Options are grouped in pairs, each pair becoming one column; for
                            // example five options give three columns holding 2, 2 and 1, side by
                            // side.
                            for (pair in options.chunked(2)) {
                                val optionView = createOptionColumn(pair, true)
                                optionView.id = View.generateViewId()
                                // Weight 1 on every column makes them share the row width equally.
                                optionView.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 1.0f)
                                addView(optionView)
                            }
                            val spacing = context.dpToPx(15)
                            dividerDrawable = ShapeDrawable().apply {
                                setBounds(0, 0, spacing, spacing)
                                intrinsicWidth = spacing
                                intrinsicHeight = spacing
                                alpha = 0
                            }
                            showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
                        }
                    }
                    // Clicks on options come back to onOptionClicked, which forwards them to
                    // listener.
                    setListener(this@HcInputView)
                    this@scroll.addView(this)
                }
            }.let(this::addView)
        }.let(buttonsContainer::addView)
        // The container is shown only from the expand callback.
        expand { buttonsContainer.isVisible = true }
    }

    /**
     * Shows the overlay block over the message area and gives it focus; used by the INT, FLOAT and
     * DATE states.
     */
    fun showInputBlock() {
        messageAreaBlock.apply {
            isVisible = true
            isClickable = true
            isFocusable = true
            requestFocus()
        }
    }

    /**
     * Restores the default hint and hides the overlay block, also dropping its clickable,
     * focusable and focused status, so it no longer captures touches.
     */
    fun resetInputArea() {
        messageArea.isVisible = true
        bottomOutline.isVisible = true
        attachmentsButton.isVisible = false

        setHint(context.getString(R.string.hc_message_hint))

        messageAreaBlock.apply {
            isVisible = false
            isClickable = false
            isFocusable = false
            clearFocus()
        }
    }

    /**
     * Clears the expansion listener, hides content and restores defaults before storing HIDDEN.
     * When called directly from another state, the setState(HIDDEN) here runs reset a second time;
     * that nested call then sees HIDDEN stored and skips.
     */
    fun reset() {
        setOnExpansionUpdateListener(null)
        hideContent(false, true)
        resetInputArea()
        setState(InputState.HIDDEN)
    }

    fun showKeyboard() {
        // The field takes focus first so the soft keyboard opens for it; the safe cast skips the
        // call when the service is not an InputMethodManager.
        messageField.requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.showSoftInput(messageField, InputMethodManager.SHOW_IMPLICIT)
    }

    fun setHint(hint: CharSequence?) {
        this.hint = hint
        messageField.setHint(hint)
    }

    /**
     * Selects the whole new text so typing replaces it; for null text the selection is 0 to 0.
     */
    fun setPreselectedText(text: CharSequence?) {
        messageField.setText(text)
        messageField.setSelection(0, text?.length ?: 0)
    }

    /**
     * The new state is stored even when skipped. NONE and repeated states apply nothing; HIDDEN
     * resets the view; any other state is applied inside expand.
     */
    fun setState(newState: InputState) {
        logD("InputView", newState.name)
        val oldState = state
        state = newState
        if (oldState != newState && newState != InputState.NONE) {
            if (newState == InputState.HIDDEN) {
                // state already holds HIDDEN here, so the setState(HIDDEN) inside reset is skipped
                // and does not loop.
                reset()
            } else {
                expand {
                    applyState(this, newState)
                }
            }
        } else {
            logD("InputView", "The State is skipped: current $oldState, new: $newState")
        }
    }

    override fun onOptionClicked(option: ChatOption) {
        // With no listener set, the click is dropped.
        listener?.onOptionSelected(option)
    }

    fun setSendClickListener(listener: View.OnClickListener) {
        // Attaches only to the button for the current theme, so it must run after applyTheme.
        getSendButton().setOnClickListener(listener)
    }

    fun setInputEnabled(isEnabled: Boolean) {
        messageField.isEnabled = isEnabled
    }

    fun getHint(): CharSequence? = hint

    fun setInputType(type: Int) {
        messageField.inputType = type
    }

    fun setText(text: CharSequence?) {
        messageField.setText(text)
    }

    fun getText(): CharSequence = messageField.text

    fun setListener(listener: OptionSelectListener?) {
        this.listener = listener
    }

    fun setOnInputFocusChangeListener(onFocusChangeListener: View.OnFocusChangeListener) {
        messageField.onFocusChangeListener = onFocusChangeListener
    }

    fun setRichTextListener(listener: RichEditText.Listener) {
        messageField.setListener(listener)
    }

    fun setSendEnabled(isEnabled: Boolean) {
        // Acts on the themed button only, like setSendClickListener.
        getSendButton().isEnabled = isEnabled
    }

    interface OptionSelectListener {
        fun onOptionSelected(option: ChatOption)
    }

    enum class InputState {
        NONE,
        CLOSED,
        HIDDEN,
        INPUT_ONLY,
        INPUT_ONLY_URL,
        INPUT_WITH_ATTACHMENTS,
        INPUT_INT,
        INPUT_FLOAT,
        INPUT_DATE
    }

    /**
     * Builds the text that the edit would produce and checks it against the pattern. A match
     * returns null, keeping the edit. A failed insert returns an empty string, so the typed text
     * is dropped. A failed deletion returns the removed span, keeping the old text.
     */
    private class PatternInputFilter : InputFilter {
        /**
         * An optional digits-then-dot prefix followed by at most five digits: "1.23456" passes,
         * "1.234567" and "123456" fail.
         */
        private val pattern: String = "([0-9]*[.])?[0-9]{0,5}"

        override fun filter(
            source: CharSequence,
            start: Int,
            end: Int,
            dest: Spanned?,
            dstart: Int,
            dend: Int
        ): CharSequence? {
            var result: CharSequence? = ""
            // A null dest counts as empty, so the checked text is just the inserted span.
            val sb = StringBuilder(dest ?: "")
            // Replaces the edited range with the incoming span, giving the text the field would
            // show after the edit.
            sb.replace(dstart, dend, source.subSequence(start, end).toString())

            val compiled = Pattern.compile(pattern)
            val matcher = compiled.matcher(sb.toString())

            if (!matcher.matches()) {

                if (source.isEmpty())
                    // Example: in "12.3456" deleting the dot would give "123456", which fails, so
                    // "." is returned and the dot stays.
                    result = dest!!.subSequence(dstart, dend)
            } else {
                return null
            }

            return result
        }
    }

    companion object {
        private const val DEFAULT_INDEX = 0

        /**
         * Every state starts from the same baseline, with the buttons container and overlay block
         * hidden and no filters, so nothing carries over from the previous state.
         */
        private fun applyState(view: HcInputView, newState: InputState) {
            view.messageArea.isVisible = true
            view.bottomOutline.isVisible = true
            view.buttonsContainer.isVisible = false
            view.messageAreaBlock.isVisible = false
            // Only CLOSED shows the placeholder again.
            view.closedChatPlaceholder.isVisible = false
            // Cleared here so the decimal filter is active only while INPUT_FLOAT is applied.
            view.messageField.filters = emptyArray()

            when (newState) {
                // setState sends HIDDEN to reset and skips NONE, so these branches are not reached
                // from setState.
                InputState.HIDDEN -> {
                }
                InputState.NONE,
                InputState.INPUT_ONLY,
                InputState.INPUT_ONLY_URL -> {
                    view.setAttachmentsVisible(false)
                    view.showKeyboard()
                }
                InputState.INPUT_WITH_ATTACHMENTS -> {
                    view.setAttachmentsVisible(true)
                    view.showKeyboard()
                }
                InputState.INPUT_DATE -> {
                    view.setAttachmentsVisible(false)
                    view.showInputBlock()
                    // The date field is prefilled with the current date in MM / dd / yyyy form.
                    view.setText(
                        formatDate(
                            System.currentTimeMillis(),
                            "MM / dd / yyyy"
                        )
                    )
                }
                InputState.INPUT_INT -> {
                    view.setAttachmentsVisible(false)
                    view.showInputBlock()
                }
                InputState.INPUT_FLOAT -> {
                    view.setAttachmentsVisible(false)
                    view.messageField.filters = arrayOf(PatternInputFilter())
                    view.showInputBlock()
                }
                InputState.CLOSED -> {
                    view.apply {
                        bottomOutline.isVisible = true
                        buttonsContainer.isVisible = false
                        // Invisible rather than gone, so the message area keeps its space while
                        // the placeholder is shown.
                        messageArea.isInvisible = true
                        closedChatPlaceholder.isVisible = true
                    }
                }
            }
        }
    }
}
