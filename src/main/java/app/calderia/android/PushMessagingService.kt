package app.calderia.android

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Receives pushes: a new token is registered again, and an image_ready push shows a notification. */
class PushMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        PushNotifications.refresh(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Only a well-formed push for the account that enabled notifications is shown.
        if (!PushNotifications.validTarget(data) || !PushNotifications.allowed(this) ||
            !PushNotifications.enabled(this, data.getValue("accountId"))) return
        PushNotifications.channel(this)
        val eventId = data.getValue("eventId")
        val open = Intent(this, AIChatActivity::class.java)
            .putExtra("account_id", data.getValue("accountId"))
            .putExtra("thread_id", data.getValue("threadId"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val notification = Notification.Builder(this, "ai-results")
            .setSmallIcon(R.drawable.ic_notifications)
            .setContentTitle("Ailuni")
            .setContentText(InterfaceLanguage.notification(this, "Изображение готово. Нажми, чтобы посмотреть."))
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(this, eventId.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .build()
        // The event id is the tag, so a repeated push for one event replaces its notification.
        getSystemService(NotificationManager::class.java).notify(eventId, 1, notification)
    }
}
