package app.calderia.android

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * Calls the service's API. Every failure is an IOException whose message is the user's text, in
 * Russian; the screens translate it when they show it.
 */
class ServiceApi(private val context: Context) {
    fun request(path: String, code: String, body: JSONObject? = null): JSONObject {
        for (origin in ServiceEndpoints.origins()) {
            val connection = URL("$origin/v1/$path").openConnection() as HttpURLConnection
            val (status, text) = try {
                connection.connectTimeout = 10_000
                connection.readTimeout = 20_000
                // A redirect is not followed, so it ends as a failed request below.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Authorization", "Bearer $code")
                if (body != null) {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val status = connection.responseCode
                status to ((if (status < 400) connection.inputStream else connection.errorStream)?.use(::bounded) ?: "")
            } catch (e: IOException) {
                // An origin that can't be reached gives way to the next one.
                continue
            } finally {
                connection.disconnect()
            }
            ServiceEndpoints.remember(origin)
            if (status == 401) throw IOException("Сервис больше не принимает сохранённый доступ. Войдите снова, чтобы восстановить подключение.")
            val json = try {
                JSONObject(text)
            } catch (e: JSONException) {
                throw IOException("Некорректный ответ сервиса.")
            }
            if (status !in 200..299) throw IOException(InterfaceLanguage.apiErrorKey(json.optString("error")) ?: "Не удалось выполнить запрос.")
            return json
        }
        throw IOException("Сервис временно недоступен.")
    }

    /** A signed-in link to one section of the account dashboard. */
    fun cabinetLink(code: String, accountId: String, section: String): String =
        request("cabinet/link", code, JSONObject().put("accountId", accountId).put("section", section)).getString("url")

    // Answers are small; anything past 1 MiB is refused rather than buffered.
    private fun bounded(stream: InputStream): String {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) return output.toString("UTF-8")
            if (output.size() + read > 1_048_576) throw IOException("Не удалось выполнить запрос.")
            output.write(buffer, 0, read)
        }
    }
}
