package com.synevik.library.core.options.design

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import online.smsvirtual.app.R

/**
 * The SDK's look: colour and drawable resources for each part of the chat screen.
 */
class HCTheme(
    @JvmField val chatArea: HCChatAreaTheme = HCChatAreaTheme(),
    @JvmField val messageArea: HCMessageAreaTheme = HCMessageAreaTheme(),
    @JvmField val systemAlerts: HCSystemAlertsTheme = HCSystemAlertsTheme(),
    /** Tints the icons to suit the background they stand on. */
    @JvmField val shouldPaintIconsAutomatically: Boolean = true
)

/**
 * All values are resource ids, not colour ints, resolved with a Context when used; the bubble and
 * progress colours share one accent resource by default.
 */
class HCChatAreaTheme(
    @ColorRes @JvmField val backgroundColor: Int = R.color.hc_chat_background,
    @ColorRes @JvmField val toolbarColor: Int = R.color.hc_toolbar,
    @ColorRes @JvmField val outcomingBubbleColor: Int = R.color.hc_accent,
    @ColorRes @JvmField val additionalMessagesBackgroundColor: Int = R.color.hc_additional_background,
    @ColorRes @JvmField val progressViewsColor: Int = R.color.hc_accent
)

/**
 * A colour of 0 means the theme sets none, and the views derive one.
 */
class HCMessageAreaTheme(
    @JvmField val buttonType: ButtonType = ButtonType.ICON,
    @ColorRes @JvmField val backgroundColor: Int = R.color.hc_message_area,
    @ColorRes @JvmField val inputFieldTextColor: Int = R.color.hc_text,
    @ColorRes @JvmField val inputFieldTextHintColor: Int = 0,
    @ColorRes @JvmField val outlineColor: Int = R.color.hc_outline,
    @ColorRes @JvmField val buttonTextColor: Int = 0,
    @DrawableRes @JvmField val attachmentsIcon: Int = R.drawable.ic_hc_attachments,
    @DrawableRes @JvmField val buttonSendBackgroundSelector: Int = R.drawable.hc_send_background
) {
    enum class ButtonType {
        ICON,
        TEXT
    }
}

/**
 * The defaults reuse the additional-messages background and the text colour resources, so changing
 * those resources changes both places.
 */
class HCSystemAlertsTheme(
    @ColorRes @JvmField val welcomeScreenBackgroundColor: Int = R.color.hc_additional_background,
    @ColorRes @JvmField val welcomeScreenTextColor: Int = R.color.hc_text
)
