package app.calderia.android

import android.content.Context

// Maps API error codes to messages and resolves interface translations by language.
object InterfaceLanguage {
    fun translate(context: Context, value: String): String {
        val language = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString("language", "ru")
        return translate(language, value)
    }

    fun translate(language: String?, value: String): String {
        val labels = when (language) {
            "en" -> englishLabels
            "ka" -> georgianLabels
            "kk" -> kazakhLabels
            "hy" -> armenianLabels
            else -> null
        }
        // Any language other than en, ka, kk or hy, including the "ru" default and null, returns
        // value unchanged, as does a key missing from the chosen map.
        return labels?.get(value) ?: value
    }

    fun notification(context: Context, value: String): String {
        return translate(notificationLocale(context), value)
    }

    fun notificationLocale(context: Context): String {
        val country = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString("country", VpnConfiguration.defaultCountry())
        // Notifications follow the country setting rather than the interface language: only "RU"
        // gets Russian, and every other country gets English.
        return if (country == "RU") "ru" else "en"
    }

    /**
     * Null or unrecognised codes return null.
     */
    fun apiErrorKey(code: String?): String? = when (code) {
        "EMAIL_RATE_LIMIT" -> "Слишком много попыток. Попробуй позже."
        "EMAIL_RESEND_COOLDOWN" -> "Повторить отправку можно через минуту."
        "EMAIL_RESEND_LIMIT" -> "Лимит повторной отправки. Запроси новое письмо позже."
        "EMAIL_CODE_EXPIRED" -> "Код недействителен или срок его действия истёк."
        "EMAIL_CODE_INCORRECT" -> "Неверный код. Проверь письмо и попробуй снова."
        "DEVICE_REVOKED" -> "Это устройство отключено в кабинете."
        else -> null
    }
}
