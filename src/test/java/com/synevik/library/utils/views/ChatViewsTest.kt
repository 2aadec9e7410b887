/*
 * Checks the chat's helper views inside a bare AppCompatActivity: AdditionalChatContainer with its
 * rating and offline states, HCWaitingView's card, and HCRoundCornerLayout's corners. Each view is
 * put on screen and the main looper is run for a second so that layout and animations settle
 * before it is read. Colours are compared with resource colours, using a ChatTheme built from a
 * default HCTheme. Native graphics mode lets views be drawn into a bitmap whose real pixels can be
 * checked. Koin is stopped after each test.
 */
package com.synevik.library.utils.views

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import com.synevik.library.ChatTheme
import com.synevik.library.RatingView
import com.synevik.library.core.options.design.HCTheme
import com.synevik.library.textColorFor
import com.synevik.library.utils.views.additional_chat_container.AdditionalChatContainer
import com.synevik.library.utils.views.additional_chat_container.AdditionalChatContainer.ContainerState
import com.synevik.library.utils.views.waiting_view.HCWaitingView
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
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** Native graphics, so that the pixels drawn can be read. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatViewsTest {

    /**
     * JUnit makes a new test instance per test, so each test gets a fresh activity and theme.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val theme = ChatTheme(activity, HCTheme())
    /**
     * The card background that both the offline notice and the waiting card are expected to take
     * from the default theme.
     */
    private val themeBackground = activity.getColor(R.color.hc_additional_background)

    @After
    fun stop() {
        stopKoin()
    }

    /** Puts [view] on the screen as a layout would, and lets its animations finish. */
    private fun <T : View> show(view: T): T {
        // A view that already has a parent is only idled again, so show can be repeated after each
        // state change.
        if (view.parent == null) activity.setContentView(view)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return view
    }

    private fun container() = show(AdditionalChatContainer(activity, Robolectric.buildAttributeSet().build()))

    private fun View.pixels(): IntArray {
        // Draws the view at its laid-out size into an ARGB bitmap and returns the pixels row by
        // row, so index y * width + x is the pixel at (x, y).
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        return IntArray(width * height).also { bitmap.getPixels(it, 0, width, 0, 0, width, height) }
    }

    @Test
    fun ratingTapReachesTheContainersListener() {
        val ratings = mutableListOf<Int>()
        val container = container()
        container.setListener(object : AdditionalChatContainer.RatingListener {
            override fun onRatingSelected(rating: Int) {
                ratings += rating
            }
        })
        container.setState(ContainerState.RATING)
        show(container)

        assertTrue(container.isShown && container.height > 0)
        // The rating view's second child holds the stars; the fourth star, index 3, reports rating
        // 4, as ratings count from 1.
        val stars = ((container.getChildAt(0) as RatingView).getChildAt(1) as ViewGroup)
        stars.getChildAt(3).performClick()
        assertEquals(listOf(4), ratings)
    }

    @Test
    fun offlineNoticeTakesTheThemesColours() {
        val container = container()
        container.chatTheme = theme
        container.setState(ContainerState.OFFLINE)
        show(container)

        val card = container.getChildAt(0) as CardView
        assertEquals(themeBackground, card.cardBackgroundColor.defaultColor)
        // textColorFor derives the readable text colour for the card background; for the icon the
        // test only checks that some colour filter was set.
        assertEquals(textColorFor(themeBackground), card.findViewById<TextView>(R.id.synevikChatOfflineMessageText).currentTextColor)
        assertTrue(card.findViewById<AppCompatImageView>(R.id.synevikChatOfflineIcon).colorFilter != null)
    }

    @Test
    fun hiddenHidesAndRepeatedOrNoneStatesAreIgnored() {
        val container = container()
        container.setState(ContainerState.OFFLINE)
        show(container)
        val notice = container.getChildAt(0)

        // A repeated OFFLINE keeps the same notice view and NONE changes nothing, so the state
        // stays OFFLINE.
        container.setState(ContainerState.OFFLINE)
        container.setState(ContainerState.NONE)
        show(container)
        assertTrue(container.getChildAt(0) === notice && container.isShown)
        assertEquals(ContainerState.OFFLINE, container.currentState)

        container.setState(ContainerState.HIDDEN)
        // HIDDEN takes effect at once, without idling the looper.
        assertFalse(container.isShown)
    }

    @Test
    fun welcomeCardTakesTheThemesColours() {
        val waiting = show(HCWaitingView(activity, Robolectric.buildAttributeSet().build()))
        // The theme is applied after the view is shown, and the colours below are read from its
        // binding.
        waiting.setTheme(HCTheme())

        assertEquals(themeBackground, waiting.binding.cardView.cardBackgroundColor.defaultColor)
        assertEquals(activity.getColor(R.color.hc_text), waiting.binding.welcomeMessageText.currentTextColor)
        val indicator = waiting.binding.progressIndicator
        // The indicator's drawn pixels must contain the accent colour exactly; hide() then takes
        // it off screen.
        assertTrue(indicator.pixels().contains(activity.getColor(R.color.hc_accent)))
        indicator.hide()
        assertFalse(indicator.isShown)
    }

    @Test
    fun cornerAttributesReachTheCornersAndClipTheChildren() {
        val layout = HCRoundCornerLayout(
            activity,
            Robolectric.buildAttributeSet()
                .addAttribute(R.attr.roundRadius, "20px")
                .addAttribute(R.attr.roundTop, "false")
                .addAttribute(R.attr.roundTopLeft, "true")
                .addAttribute(R.attr.roundBottomLeft, "false")
                .build()
        )
        // roundTop=false wins over roundTopLeft=true, so both top corners stay square,
        // roundBottomLeft=false squares that corner too, and only bottom-right keeps its rounding.
        assertEquals(20f, layout.radius)
        assertEquals(listOf(false, false, false, true), with(layout) { listOf(roundTopLeft, roundTopRight, roundBottomLeft, roundBottomRight) })

        layout.addView(View(activity).apply { background = ColorDrawable(Color.RED) }, 100, 100)
        show(layout.apply { layoutParams = ViewGroup.LayoutParams(100, 100) })
        val pixels = layout.pixels()
        // Pixel 0 is the square top-left corner and stays red; index 99 * 100 + 99 is the
        // bottom-right pixel (x 99, y 99), cut away by the 20px rounding and so fully transparent.
        assertEquals(Color.RED, pixels[0])
        assertEquals(0, pixels[99 * 100 + 99])
    }
}
