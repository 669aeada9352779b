/*
 * Holds a signed-in AI-chat session, made of an account id and one name=value cookie, along with
 * companion helpers that check URLs, sign in, probe availability and fetch images. signIn posts
 * the code and gathers every Set-Cookie header, then passes the status, body and cookies to parse,
 * which checks the account id and picks the session cookie. availability sends the code as a
 * bearer token and turns any exception into UNAVAILABLE. Every network read goes through
 * boundedRead, and download only opens URLs that isImage accepts. No connection follows redirects,
 * so a 3xx status is handled as a response.
 */
package app.calderia.android

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

data class AIChatSession(val accountId: String, val cookieHeader: String) {
    companion object {
        const val ORIGIN = "https://chat.example"
        private val languages = setOf("ru", "en", "kk", "ka", "hy")
        private val imagePath = Regex(
            "^/customer-api/ai/jobs/[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}/image$"
        )
        /**
         * A null language, or one outside the set, falls back to ru, so "de" gives
         * ORIGIN/ru/assistant/.
         */
        fun page(language: String?) = "$ORIGIN/${language?.takeIf(languages::contains) ?: "ru"}/assistant/"
        /**
         * An explicit port fails even if it is 443, because URI reports -1 only when no port is
         * written. A malformed URL makes URI throw, which gives false.
         */
        fun trusted(url: String) =
            runCatching { URI(url).let { it.scheme == "https" && it.host == "chat.example" && it.port == -1 && it.userInfo == null } }.getOrDefault(false)
        /**
         * ru and en need /cabinet/, while kk, ka and hy need /cabinet/top-up/. In every case the
         * fragment must be exactly account-wallet and there must be no query.
         */
        fun isTopup(url: String) = trusted(url) && runCatching {
            URI(url).let {
                (it.path in listOf("/ru/cabinet/", "/en/cabinet/") || listOf("kk", "ka", "hy").any { l -> it.path == "/$l/cabinet/top-up/" }) &&
                    it.rawQuery == null &&
                    it.rawFragment == "account-wallet"
            }
        }.getOrDefault(false)
        fun isPage(url: String) = trusted(url) && runCatching {
            val u = URI(url); languages.any { u.path == "/$it/assistant/" } && u.rawQuery == null && u.rawFragment == null
        }.getOrDefault(false)
        /**
         * The job id must be a lowercase hex UUID, so an uppercase id is rejected.
         */
        fun isImage(url: String) = trusted(url) && runCatching {
            val u = URI(url); imagePath.matches(u.path) && u.rawQuery == null && u.rawFragment == null
        }.getOrDefault(false)

        @Throws(JSONException::class)
        fun parse(body: ByteArray, status: Int, cookies: List<String>, expectedAccountId: String): AIChatSession {
            // This size check matters for direct callers, because signIn already caps the read at
            // 65536 bytes.
            if (status != 200 || body.size > 65536) error("Не удалось войти в AI-чат. Проверь аккаунт и интернет.")
            val account = JSONObject(body.decodeToString()).optJSONObject("account")
            // If the account object is missing, the comparison is against null and the call
            // throws.
            if (account?.optString("id") != expectedAccountId) error("Аккаунт изменился. Открой чат заново.")
            // The session cookie must be Secure, HttpOnly, scoped to "/" and carry no Domain attribute.
            val cookie = listOf("__Host-calderia_user", "calderia_user").firstNotNullOfOrNull { prefix ->
                cookies.firstOrNull {
                    // Everything after the first semicolon is treated as an attribute.
                    val attributes = it.split(';').drop(1).map(String::trim)
                    // The __Host- name is checked first, so it wins when both cookies are present.
                    // The Path filter must find exactly one Path attribute, so a cookie with two
                    // Path attributes is rejected.
                    it.substringBefore(';').matches(Regex("$prefix=[A-Za-z0-9_-]+")) &&
                        attributes.any { a -> a.equals("Secure", true) } &&
                        attributes.any { a -> a.equals("HttpOnly", true) } &&
                        attributes.filter { a -> a.substringBefore('=').trim().equals("Path", true) }.singleOrNull()?.substringAfter('=', "")?.trim() == "/" &&
                        attributes.none { a -> a.substringBefore('=').trim().equals("Domain", true) }
                }
            }?.substringBefore(';') ?: error("Не удалось создать защищённую сессию AI-чата.")
            // Only the name=value part is stored, and download later sends it unchanged.
            return AIChatSession(expectedAccountId, cookie)
        }

        fun availability(code: String): AIChatAvailability {
            val c = URL("$ORIGIN/customer-api/ai/status/").openConnection() as HttpURLConnection
            return try {
                c.connectTimeout = 8_000; c.readTimeout = 8_000; c.instanceFollowRedirects = false; c.requestMethod = "GET"; c.useCaches = false
                c.setRequestProperty("Authorization", "Bearer $code")
                val status = c.responseCode
                // If the error stream is null, the body is empty and AIChatAvailability.parse
                // decides from the status alone.
                val body = (if (status == 200) c.inputStream else c.errorStream)?.use { boundedRead(it, 8192) } ?: ByteArray(0)
                AIChatAvailability.parse(body, status)
            } catch (e: Exception) { AIChatAvailability.UNAVAILABLE }
            finally { c.disconnect() }
        }

        @Throws(IOException::class, JSONException::class)
        fun signIn(code: String, accountId: String): AIChatSession {
            val c = URL("$ORIGIN/customer-api/login").openConnection() as HttpURLConnection
            try {
                c.connectTimeout = 10_000; c.readTimeout = 20_000; c.instanceFollowRedirects = false; c.requestMethod = "POST"; c.doOutput = true
                c.setRequestProperty("Origin", ORIGIN); c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(JSONObject().put("code", code).toString().toByteArray()) }
                val status = c.responseCode
                val body = (if (status == 200) c.inputStream else c.errorStream)?.use { boundedRead(it, 65536) } ?: ByteArray(0)
                // The status line appears under a null key, so the key comparison has to be
                // null-safe.
                return parse(body, status, c.headerFields.filterKeys { it?.equals("Set-Cookie", true) == true }.values.flatten(), accountId)
            } finally { c.disconnect() }
        }

        private fun boundedRead(stream: InputStream, maximum: Int): ByteArray {
            val output = ByteArrayOutputStream(); val buffer = ByteArray(4096)
            while (true) {
                // The interrupt flag is checked before each read, so a cancelled thread stops
                // between chunks.
                if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
                val read = stream.read(buffer); if (read == -1) return output.toByteArray()
                // The limit is checked before writing, so exactly maximum bytes pass. With maximum
                // 8192, a total of 8193 bytes throws.
                if (output.size() + read > maximum) error("Слишком большой ответ сервиса.")
                output.write(buffer, 0, read)
            }
        }
    }
    @Throws(IOException::class)
    fun download(url: String): ByteArray {
        if (!isImage(url)) error("Недопустимый адрес изображения.")
        val c = URL(url).openConnection() as HttpURLConnection
        return try {
            c.connectTimeout = 10_000; c.readTimeout = 20_000; c.instanceFollowRedirects = false; c.setRequestProperty("Cookie", cookieHeader)
            // Parameters such as charset are removed before the content type is compared.
            if (c.responseCode != 200 || c.contentType?.substringBefore(';') != "image/png") error("Не удалось скачать изображение.")
            // The cap is 12,582,912 bytes.
            val body = c.inputStream.use { boundedRead(it, 12 * 1024 * 1024) }
            // PNG file signature
            if (body.take(8).map { it.toInt() and 255 } != listOf(0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a)) error("Некорректное изображение.")
            // A body shorter than eight bytes gives a shorter list, so it fails the signature
            // check above.
            body
        } finally { c.disconnect() }
    }
}
