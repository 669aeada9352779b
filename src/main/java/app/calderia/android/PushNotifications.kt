/*
 * Keeps push registration state for the AI chat in private preferences: an installation id, an
 * enabled flag, the owning account, and whether the entry prompt was offered. enable checks
 * permission and creates the channel, then on a background thread fetches the messaging token,
 * confirms the stored account code is unchanged and belongs to the expected account, registers
 * with the service, and only then records enabled. refresh repeats the registration with a new
 * token, and disable clears local state at once before unregistering and deleting the token in the
 * background. All network work runs on one single-thread executor, so queued enable, refresh and
 * disable jobs run in submission order.
 */
package app.calderia.android

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object PushNotifications {
    private val executor = Executors.newSingleThreadExecutor()

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences("ai-push", Context.MODE_PRIVATE)

    /**
     * Synchronized so concurrent first calls cannot create and store two different ids, and check
     * throws if the write does not commit.
     */
    fun installation(context: Context): String = synchronized(this) {
        preferences(context).getString("installation", null)
            ?: UUID.randomUUID().toString().also {
                check(preferences(context).edit()
                    .putString("installation", it)
                    .commit())
            }
    }

    /**
     * True only when push is on and registered to this same owner, so another account signed in on
     * the device sees false.
     */
    fun enabled(context: Context, owner: String) =
        preferences(context).getBoolean("enabled", false) &&
            preferences(context).getString("account", null) == owner

    /**
     * Returns true at most once per install, and only if enabled has never been written; because
     * disable writes false, a user who turned push off is not asked again.
     */
    fun requestEntry(context: Context): Boolean {
        val prefs = preferences(context)
        if (prefs.getBoolean("entry-requested", false)) return false
        prefs.edit().putBoolean("entry-requested", true).commit()
        return !prefs.contains("enabled")
    }

    fun channel(context: Context) {
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                "ai-results",
                InterfaceLanguage.notification(
                    context,
                    "Готовые изображения",
                ),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = InterfaceLanguage.notification(
                    context,
                    "Уведомления о готовности изображений в AI-чате",
                )
            }
        )
    }

    /**
     * Below Android 13 there is no runtime notification permission, so it counts as granted.
     */
    fun allowed(context: Context) = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(
        Manifest.permission.POST_NOTIFICATIONS
    ) == PackageManager.PERMISSION_GRANTED

    fun enable(
        activity: Activity,
        accountId: String,
        completed: (Boolean) -> Unit,
    ) {
        if (!allowed(activity)) {
            completed(false)
            return
        }
        channel(activity)
        // A failed or empty account load reports false on the calling thread without touching the
        // network.
        val code = runCatching { AccountStore(activity).load() }.getOrNull()
            ?: return completed(false)
        executor.execute {
            val result = runCatching {
                // Blocks the executor thread for up to 20 seconds, and a timeout fails the whole
                // attempt through runCatching.
                val token = Tasks.await(
                    FirebaseMessaging.getInstance().token,
                    20,
                    TimeUnit.SECONDS,
                )
                // The code is checked again after the wait, so an account switch during the token
                // fetch aborts registration.
                check(AccountStore(activity).load() == code)
                check(
                    ServiceApi(activity)
                        .request("account", code)
                        .getJSONObject("account")
                        .getString("id")
                        == accountId,
                )
                ServiceApi(activity).request(
                    "ai/push/register",
                    code,
                    JSONObject()
                        .put(
                            "installationId",
                            installation(activity),
                        )
                        .put("platform", "android")
                        .put("enabled", true)
                        .put("token", token)
                        .put(
                            "locale",
                            InterfaceLanguage.notificationLocale(
                                activity,
                            ),
                        ),
                )
                // Checked once more after registering, so a sign-out during the request does not
                // leave enabled recorded.
                check(AccountStore(activity).load() == code)
                preferences(activity).edit()
                    .putBoolean("enabled", true)
                    .putString("account", accountId)
                    .commit()
            }
            // The callback always runs on the UI thread, with true only if every step succeeded.
            activity.runOnUiThread {
                completed(result.isSuccess)
            }
        }
    }

    fun refresh(
        context: Context,
        token: String? = null,
    ) {
        if (
            !preferences(context).getBoolean("enabled", false) ||
            !allowed(context)
        ) return
        // With no token given, it fetches one asynchronously and calls itself again with it.
        if (token == null) {
            FirebaseMessaging.getInstance()
                .token
                .addOnSuccessListener {
                    refresh(context, it)
                }
            return
        }
        executor.execute {
            runCatching {
                // A missing code or owner ends quietly, and any failure in the checks or request
                // is swallowed by runCatching.
                val code =
                    AccountStore(context).load()
                        ?: return@runCatching
                val owner = preferences(context)
                    .getString("account", null)
                    ?: return@runCatching
                // Registration goes ahead only if the server still reports the stored owner for
                // this code.
                check(
                    ServiceApi(context)
                        .request("account", code)
                        .getJSONObject("account")
                        .getString("id")
                        == owner,
                )
                check(
                    AccountStore(context).load()
                        == code,
                )
                ServiceApi(context).request(
                    "ai/push/register",
                    code,
                    JSONObject()
                        .put(
                            "installationId",
                            installation(context),
                        )
                        .put("platform", "android")
                        .put("enabled", true)
                        .put("token", token)
                        .put(
                            "locale",
                            InterfaceLanguage.notificationLocale(
                                context,
                            ),
                        ),
                )
            }
        }
    }

    fun disable(context: Context, code: String?) {
        // Written at once so enabled() turns false before the background work runs.
        preferences(context).edit()
            .putBoolean("enabled", false)
            .remove("account")
            .commit()
        // Also clears notifications already shown from this app.
        context.getSystemService(
            NotificationManager::class.java
        ).cancelAll()
        executor.execute {
            preferences(context).edit()
                .putBoolean("enabled", false)
                .remove("account")
                .commit()
            runCatching {
                // The server is told to unregister only when a code is supplied.
                code?.let {
                    ServiceApi(context).request(
                        "ai/push/register",
                        it,
                        JSONObject()
                            .put("installationId", installation(context))
                            .put("platform", "android")
                            .put("enabled", false),
                    )
                }
            }
            // In its own runCatching, so the token is deleted even if unregistering failed.
            runCatching {
                Tasks.await(
                    FirebaseMessaging.getInstance().deleteToken(),
                    20,
                    TimeUnit.SECONDS,
                )
            }
        }
    }

    /**
     * Accepts only image_ready messages whose accountId is "RV-U-" followed by ten uppercase hex
     * digits and whose three ids are lowercase hyphenated UUIDs; matches needs the whole value, so
     * uppercase UUIDs or extra characters are rejected.
     */
    fun validTarget(data: Map<String, String>) =
        data["type"] == "image_ready" &&
            data["accountId"]
                ?.matches(Regex("RV-U-[A-F0-9]{10}")) == true &&
            listOf("threadId", "jobId", "eventId").all {
                data[it]?.matches(
                    Regex(
                        "[a-f0-9]{8}-" +
                            "[a-f0-9]{4}-" +
                            "[a-f0-9]{4}-" +
                            "[a-f0-9]{4}-" +
                            "[a-f0-9]{12}"
                    )
                ) == true
            }
}
