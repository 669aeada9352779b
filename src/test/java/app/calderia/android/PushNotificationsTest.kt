package app.calderia.android

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushNotificationsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val account = "RV-U-EF76F6CECD"
    private val thread = "0b6f4a52-7c1e-4d2a-9f3b-5e8d6c7a1b20"
    /**
     * A getter, so every read asks the shadow again and sees notifications posted since the last
     * read.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun signIn() {
        awaitStandIn()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AccountStore(app).save("K7P2-9QXM-4TRD", account)
    }

    // This installation's entry in the stand-in's registrations.json, once it is there.
    private fun registration() = File(System.getProperty("stub.state"), "registrations.json")
        .takeIf { it.exists() }?.let { JSONObject(it.readText()).optJSONObject(PushNotifications.installation(app)) }

    @Test
    fun enablingRegistersTheTokenAndDisablingUnregisters() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        clickText(activity, "Уведомления")
        pollUntil { registration()?.optBoolean("enabled") == true && PushNotifications.enabled(app, account) }
        // The stub FirebaseMessaging keeps one token until deleteToken, so this read gives the
        // same token the app registered.
        assertEquals(FirebaseMessaging.getInstance().token.result, registration()!!.getString("token"))
        assertEquals(account, registration()!!.getString("accountId"))
        pollUntil { "Включены" in shownTexts(activity.window.decorView) }

        clickText(activity, "Уведомления")
        pollUntil { registration()?.optBoolean("enabled") == false }
        assertTrue("Выключены" in shownTexts(activity.window.decorView))
    }

    private fun push(vararg data: Pair<String, String>) {
        val intent = Intent(app, PushMessagingService::class.java)
        for ((key, value) in data) intent.putExtra(key, value)
        // The stub FirebaseMessagingService turns each string extra into a data entry and stops
        // itself after this one start.
        Robolectric.buildService(PushMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    private fun imageReady(accountId: String = account, threadId: String = thread) = arrayOf(
        "type" to "image_ready", "accountId" to accountId, "threadId" to threadId,
        "jobId" to "5d0c1e2f-3a4b-4c5d-8e6f-7a8b9c0d1e2f", "eventId" to "9e8d7c6b-5a4f-4e3d-8c2b-1a0f9e8d7c6b",
    )

    // As PushNotifications.enable leaves them once the stand-in has the registration.
    private fun enabledFor(accountId: String) =
        app.getSharedPreferences("ai-push", 0).edit().putBoolean("enabled", true).putString("account", accountId).commit()

    @Test
    fun imageReadyOpensTheChatAtItsThread() {
        enabledFor(account)
        push(*imageReady())
        // single() also fails unless exactly one notification was posted.
        val open = shadowOf(notifications.single().contentIntent).savedIntent
        assertEquals(AIChatActivity::class.java.name, open.component!!.className)
        assertEquals(account, open.getStringExtra("account_id"))
        assertEquals(thread, open.getStringExtra("thread_id"))
    }

    @Test
    fun malformedOrForeignPushShowsNothing() {
        enabledFor(account)
        // A threadId that is no UUID must be dropped without a notification.
        push(*imageReady(threadId = "not-a-thread"))
        // A well-formed push for an account other than the one that enabled notifications.
        push(*imageReady(accountId = "RV-U-A8F8A5E04D"))
        assertTrue(notifications.isEmpty())
    }
}
