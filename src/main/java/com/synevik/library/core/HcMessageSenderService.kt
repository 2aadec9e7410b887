/*
 * Handles an inline reply typed into a notification. For the "hc_action_reply" intent it reads the
 * text from the RemoteInput results and sends it through the injected chat repository. It then
 * launches a sent-reply notification update on that repository's coroutine scope and marks the
 * item as read. Every start request ends with the service stopping itself.
 */
package com.synevik.library.core

import android.app.RemoteInput
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.synevik.library.ChatRepository
import com.synevik.library.SessionStore
import com.synevik.library.markRead
import com.synevik.library.notifyReplySent
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.StringQualifier

internal class HcMessageSenderService : Service(), KoinComponent {

    private val chatRepository: ChatRepository by inject(StringQualifier("hc_sdk"))
    private val preferences: SessionStore by inject()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "hc_action_reply") {
            RemoteInput.getResultsFromIntent(intent)?.apply {
                val reply = getString("HC_EXTRA_TEXT_REPLY")
                // A missing item id extra falls back to 0, and a missing broadcast flag falls back
                // to false.
                val itemId = intent.getIntExtra("HC_EXTRA_ITEM_ID", 0)
                val isBroadcast = intent.getBooleanExtra("HC_IS_BROADCAST", false)
                // If there is no text under the reply key, nothing is sent, notified or marked
                // read.
                reply?.let {
                    chatRepository.sendReply(itemId, it, isBroadcast = isBroadcast)
                    chatRepository.launch {
                        notifyReplySent(this@HcMessageSenderService, itemId, isBroadcast)
                    }
                    markRead(this@HcMessageSenderService, itemId, false)
                }
            }
        }
        // stopSelf(startId) stops the service only if this is the latest start request, so a newer
        // reply still being handled keeps it alive.
        stopSelf(startId)
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent): IBinder? = null

}
