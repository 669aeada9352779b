/*
 * Turns the HTTP status and JSON body of an AI-chat access check into one of these states, each
 * carrying the message shown to the user; parse only ever returns SIGN_IN, DENIED, AVAILABLE or
 * UNAVAILABLE.
 */
package app.calderia.android

import org.json.JSONObject

enum class AIChatAvailability(val message: String) {
    VPN_REQUIRED("Подключите VPN — Ailuni или сторонний — чтобы открыть AI-чат."),
    CHECKING("Проверяем доступ к AI-чату…"),
    AVAILABLE(""),
    SIGN_IN("Войдите в аккаунт, чтобы открыть AI-чат."),
    DENIED("Доступ к AI-чату отключён для аккаунта."),
    UNAVAILABLE("Не удалось связаться с AI-чатом. Проверьте подключение или включите VPN.");

    companion object {
        /**
         * Status 401 is checked before the body is read; any other failure yields UNAVAILABLE.
         */
        fun parse(body: ByteArray, status: Int): AIChatAvailability {
            if (status == 401) {
                return SIGN_IN
            }
            // Only a successful response of at most 8 KiB is parsed
            if (status != 200 || body.size > 8192) {
                return UNAVAILABLE
            }
            return try {
                val json = JSONObject(body.toString(Charsets.UTF_8))
                when {
                    // opt returns the raw value, so only real JSON booleans match: a string "true"
                    // or a missing key falls through to UNAVAILABLE, and accessAllowed false means
                    // DENIED whatever "available" holds.
                    json.opt("accessAllowed") == false -> DENIED
                    json.opt("accessAllowed") == true && json.opt("available") == true -> AVAILABLE
                    else -> UNAVAILABLE
                }
            } catch (e: Exception) {
                UNAVAILABLE
            }
        }
    }
}
