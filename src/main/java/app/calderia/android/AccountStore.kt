package app.calderia.android

import android.content.Context

/** The saved sign-in: the personal access code and the account's id, in private preferences. */
class AccountStore(context: Context) {
    private val preferences = context.getSharedPreferences("account", Context.MODE_PRIVATE)

    fun load(): String? = preferences.getString("access", null)

    fun accountId(): String? = preferences.getString("id", null)

    fun save(code: String, accountId: String) {
        preferences.edit().putString("access", code).putString("id", accountId).apply()
    }

    fun clear() {
        preferences.edit().remove("access").remove("id").apply()
    }
}
