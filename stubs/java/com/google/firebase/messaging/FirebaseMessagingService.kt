// Stand-in for Firebase Messaging's FirebaseMessagingService. Here a push is delivered by starting
// the service: its intent's string extras are the message's data. An intent with the action
// NEW_TOKEN and a "token" extra delivers a new token instead.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        if (intent?.action == NEW_TOKEN) {
            extras?.getString("token")?.let(::onNewToken)
        } else if (extras != null) {
            onMessageReceived(RemoteMessage(extras.keySet().mapNotNull { key -> extras.getString(key)?.let { key to it } }.toMap()))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
    }
}
