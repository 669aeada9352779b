/*
 * Checks a fixed JSON manifest for a newer build of the installed package. `check` rejects devices
 * without the arm64-v8a ABI, fetches the manifest and reads at most 16,384 bytes. It then
 * validates the fields through `parseRelease` and compares the release `versionCode` with the
 * installed one. It returns null when the release is not newer and throws on a non-200 reply, an
 * oversized body, malformed JSON or any failed field check.
 */
package app.calderia.android

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class AppUpdater(private val context: Context) {
    data class Release(
        val version: String,
        val code: Int,
        val size: Long,
        val sha256: String,
        val url: String,
    )

    fun current(): PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)

    /** Returns the published release only if it is newer than the installed one. */
    fun check(): Release? {
        /**
         * This throws before any network access.
         */
        if (!Build.SUPPORTED_ABIS.contains("arm64-v8a")) {
            throw IllegalArgumentException("Для этого устройства обновление пока доступно только на сайте.")
        }
        val connection = connection("https://vendor.example/updates/android.json")
        return try {
            // `error` throws an `IllegalStateException`, and the `finally` block still
            // disconnects.
            if (connection.responseCode != 200) error("Не удалось проверить обновления.")
            val json = connection.inputStream.use { input ->
                val bytes = ByteArrayOutputStream()
                val chunk = ByteArray(2048)
                var read: Int
                while (input.read(chunk).also { read = it } >= 0) {
                    // The running total is checked before each write; 16,000 bytes buffered plus a
                    // 2,048-byte chunk gives 18,048, which throws.
                    require(bytes.size() + read <= 16_384)
                    bytes.write(chunk, 0, read)
                }
                JSONObject(bytes.toString("UTF-8"))
            }
            val release = parseRelease(json)
            // An equal version code counts as not newer.
            if (release.code <= current().versionCode) null else release
        } finally {
            connection.disconnect()
        }
    }

    private fun connection(url: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 15_000
        readTimeout = 20_000
        // Because redirects are not followed, a 3xx reply reaches `check` as a non-200 code and
        // fails.
        instanceFollowRedirects = false
    }

    companion object {
        const val LATEST_APK_DOWNLOAD = "https://vendor.example/download/android-arm64"

        internal fun parseRelease(value: JSONObject): Release {
            val result = Release(
                version = value.getString("version"),
                code = value.getInt("versionCode"),
                size = value.getLong("size"),
                sha256 = value.getString("sha256"),
                url = value.getString("url"),
            )
            // The version must be three dot-separated numbers such as 1.4.10, since it is also
            // placed in the required URL.
            require(result.version.matches(Regex("\\d+\\.\\d+\\.\\d+")))
            require(result.size in 1L..100_000_000L)
            require(result.sha256.matches(Regex("[a-f0-9]{64}")))
            // The release URL must be exactly the expected location for its version.
            require(result.url == "https://vendor.example/releases/android/${result.version}/Client-android-arm64.apk")
            return result
        }
    }
}
