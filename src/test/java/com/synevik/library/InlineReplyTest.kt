/*
 * Drives HcMessageSenderService's inline-reply path end to end under Robolectric, with the reply
 * sent to a MockWebServer whose URL is stored in SessionStore before each test. A reply Intent
 * built like the one a notification's reply action fires is started against the service. The first
 * test checks three results: the JSON the service posts, the notification it rebuilds with the
 * sent text and a fresh reply action, and the chat marked read. The second test checks that a
 * missing reply text or a null restart intent posts nothing. After each test the server shuts down
 * and Koin is stopped.
 */
package com.synevik.library

import android.app.NotificationManager
import android.app.RemoteInput
import android.app.Service
import android.content.Intent
import android.os.Bundle
import com.synevik.library.core.HcMessageSenderService
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class InlineReplyTest {

    private val context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @Before
    fun pointAtServer() {
        server.start()
        // Written before any service starts, so the service reads this URL; url("/") is the root
        // of the port the server bound.
        SessionStore(context).serverUrl = server.url("/").toString()
    }

    @After
    fun stop() {
        server.shutdown()
        // Koin's global context outlives a test, so it is stopped here to let the next test's
        // application start its own.
        stopKoin()
    }

    /** The Intent that the notification's reply action sends, with [reply] typed in. */
    private fun replyIntent(reply: String?) = Intent(context, HcMessageSenderService::class.java)
        .setAction("hc_action_reply")
        .putExtra("HC_EXTRA_ITEM_ID", 42)
        .putExtra("HC_IS_BROADCAST", true)
        .also {
            // Attaches the typed text as the system does for a RemoteInput, under the key
            // HC_EXTRA_TEXT_REPLY; with a null reply the key holds no text, which is the case the
            // second test relies on.
            RemoteInput.addResultsToIntent(
                arrayOf(RemoteInput.Builder("HC_EXTRA_TEXT_REPLY").build()),
                it,
                Bundle().apply { putString("HC_EXTRA_TEXT_REPLY", reply) }
            )
        }

    /**
     * Runs create, then onStartCommand with flags 0 and start id 1, and returns the service so its
     * shadow can report whether it stopped itself.
     */
    private fun startService(intent: Intent) =
        Robolectric.buildService(HcMessageSenderService::class.java, intent).create().startCommand(0, 1).get()

    @Test
    fun replyReachesServerAndNotificationShowsItSent() {
        // One empty response, which MockWebServer serves as 200, for the single request the reply
        // should cause.
        server.enqueue(MockResponse())
        assertTrue(shadowOf(startService(replyIntent("On my way"))).isStoppedBySelf)

        // Blocks up to five seconds for the request; the !! turns a missing request into a test
        // failure.
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/messages", request.path)
        val body = JSONObject(request.body.readUtf8())
        assertEquals(42, body.getInt("itemId"))
        assertEquals("On my way", body.getString("text"))
        assertTrue(body.getBoolean("isBroadcast"))

        val notifications = context.getSystemService(NotificationManager::class.java)
        val deadline = System.currentTimeMillis() + 5000
        // Polls every 10 ms for up to five seconds until notification id 42, the item id from the
        // intent, is posted.
        while (notifications.activeNotifications.none { it.id == 42 } && System.currentTimeMillis() < deadline) Thread.sleep(10)
        val notification = notifications.activeNotifications.single { it.id == 42 }.notification
        assertEquals(context.getString(online.smsvirtual.app.R.string.hc_reply_sent), notification.extras.getString("android.text"))
        assertEquals("HC_EXTRA_TEXT_REPLY", notification.actions[0].remoteInputs[0].resultKey)
        assertTrue(context.getSharedPreferences("hc_read_chats", 0).getBoolean("42", false))
    }

    @Test
    fun intentWithoutReplyTextSendsNothing() {
        startService(replyIntent(null))
        // A sticky service that the system restarts gets no intent.
        (Robolectric.buildService(HcMessageSenderService::class.java).create().get() as Service).onStartCommand(null, 0, 2)

        // Half a second with no request shows that neither the empty reply nor the null intent
        // reached the server.
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS))
    }
}
