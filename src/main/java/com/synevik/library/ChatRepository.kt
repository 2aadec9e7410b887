package com.synevik.library

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import com.synevik.library.core.HcMessageSenderService
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import online.smsvirtual.app.R
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** The SDK's stored session. */
class SessionStore(context: Context) {
    /**
     * Private to the app; it holds only the "server_url" key.
     */
    private val prefs = context.getSharedPreferences("hc_session", Context.MODE_PRIVATE)

    /** The chat server's address, such as "https://chat.example.com/". */
    var serverUrl: String?
        get() = prefs.getString("server_url", null)
        set(value) = prefs.edit().putString("server_url", value).apply()
}

/**
 * Talks to the chat server at the session's address; its work runs in its own scope, off the
 * main thread, where a failure is logged.
 */
class ChatRepository(private val session: SessionStore) : CoroutineScope by CoroutineScope(
    SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, error -> logD("ChatRepository", "$error") }
) {

    /** Posts the reply for chat [itemId] to the server's messages endpoint as JSON. */
    fun sendReply(itemId: Int, text: String, isBroadcast: Boolean) = launch {
        // Each reply runs in its own child coroutine; under the SupervisorJob one failed reply
        // does not cancel the others.
        val body = JSONObject().put("itemId", itemId).put("text", text).put("isBroadcast", isBroadcast)
        val connection = URL(URL(session.serverUrl), "messages").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // The body is written first; reading responseCode then completes the exchange and
            // waits for the server's status.
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            logD("ChatRepository", "Reply to $itemId: ${connection.responseCode}")
        } finally {
            // Runs even when the request throws; the error then reaches the scope's handler and is
            // logged.
            connection.disconnect()
        }
    }
}

/**
 * Shows in chat [itemId]'s notification that the reply went out, with the inline reply offered
 * again.
 */
fun notifyReplySent(context: Context, itemId: Int, isBroadcast: Boolean) {
    // Channels exist only from API 26; creating one that already exists again changes only its
    // name.
    if (Build.VERSION.SDK_INT >= 26) {
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("hc_chat", context.getString(R.string.hc_chat_channel), NotificationManager.IMPORTANCE_DEFAULT)
        )
    }
    // The item id and broadcast flag go on the intent so the service knows which chat the typed
    // reply is for.
    val replyIntent = Intent(context, HcMessageSenderService::class.java)
        .setAction("hc_action_reply")
        .putExtra("HC_EXTRA_ITEM_ID", itemId)
        .putExtra("HC_IS_BROADCAST", isBroadcast)
    // From API 31 a PendingIntent must state its mutability; it has to be mutable so the system
    // can add the typed RemoteInput text.
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
    // The item id is the request code, so each chat keeps its own PendingIntent; with one shared
    // code, FLAG_UPDATE_CURRENT would overwrite other chats' extras.
    val reply = NotificationCompat.Action.Builder(
        android.R.drawable.ic_menu_send,
        context.getString(R.string.hc_reply),
        PendingIntent.getService(context, itemId, replyIntent, flags)
    ).addRemoteInput(RemoteInput.Builder("HC_EXTRA_TEXT_REPLY").setLabel(context.getString(R.string.hc_reply)).build()).build()
    val notification = NotificationCompat.Builder(context, "hc_chat")
        .setSmallIcon(android.R.drawable.stat_notify_chat)
        .setContentText(context.getString(R.string.hc_reply_sent))
        .addAction(reply)
        .build()
    // The notification id is the item id, so this replaces the chat's earlier notification, and
    // markRead cancels it by the same id.
    NotificationManagerCompat.from(context).notify(itemId, notification)
}

/** Marks chat [itemId] read; with [cancelNotification] its notification goes too. */
fun markRead(context: Context, itemId: Int, cancelNotification: Boolean) {
    // Keyed by the item id as a string; the flag is only ever set to true.
    context.getSharedPreferences("hc_read_chats", Context.MODE_PRIVATE).edit().putBoolean(itemId.toString(), true).apply()
    if (cancelNotification) NotificationManagerCompat.from(context).cancel(itemId)
}
