/*
 * Saves a connection profile to app storage as two files: a server-lookup JSON and the raw config
 * string. The lookup maps each node id to a display name, with underscore-prefixed keys holding
 * the account id, standby ids, ids excluded from automatic choice, and a node-to-country map. The
 * name and country helpers derive those values from node objects. The lookup is written before the
 * config, each through a temporary file and a rename.
 */
package app.calderia.android

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale

object ConnectionProfile {
    private val countrySelection = Regex("country-[a-z]{2}")
    fun isCountry(id: String) = countrySelection.matches(id)

    /**
     * Returns null unless countryCode is exactly two uppercase letters other than "XX", so a
     * missing code ("" from optString) also yields null; "DE" gives "country-de", which isCountry
     * accepts.
     */
    fun countryId(node: JSONObject): String? {
        val code = node.optString("countryCode")
        if (!Regex("[A-Z]{2}").matches(code) || code == "XX") return null
        return "country-${code.lowercase(Locale.ROOT)}"
    }

    /**
     * Uses the trimmed saved name when it has any non-blank text, otherwise a fixed fallback
     * chosen by id.
     */
    fun serverName(id: String, savedName: String): String {
        return savedName.trim().ifBlank {
            when (id) {
                "de-account" -> "Франкфурт"
                "nl-account" -> "Амстердам"
                "pl-account" -> "Польша"
                else -> "Сервер"
            }
        }
    }

    /**
     * Tries the node's name, then its country, then the id-based fallback.
     */
    fun serverName(node: JSONObject): String = serverName(
        node.optString("id"),
        node.optString("name").ifBlank { node.optString("country") },
    )

    fun save(context: Context, profile: JSONObject, config: String) {
        val names = JSONObject()
        // A missing account object stores an empty string rather than omitting the key.
        names.put("_accountId", profile.optJSONObject("account")?.optString("id").orEmpty())
        val nodeList = profile.getJSONArray("nodes")
        val nodes = List(nodeList.length()) { nodeList.getJSONObject(it) }
        names.put(
            "_standby",
            JSONArray(nodes.filter { it.optBoolean("automaticStandby") }.map { it.getString("id") }),
        )
        // automaticEligible defaults to true, so only nodes that explicitly set it false are
        // listed.
        names.put(
            "_automaticExcluded",
            JSONArray(
                nodes.filter { !it.optBoolean("automaticEligible", true) }
                    .map { it.getString("id") },
            ),
        )
        val countries = JSONObject()
        // getString throws on a node without an id, and every such throw happens before either
        // file is written.
        for (index in 0 until nodeList.length()) {
            val node = nodeList.getJSONObject(index)
            names.put(node.getString("id"), serverName(node))
            countryId(node)?.let { countries.put(node.getString("id"), it) }
        }
        names.put("_countries", countries)
        atomicWrite(File(context.filesDir, "connection-servers.json"), names.toString())
        atomicWrite(File(context.filesDir, "connection.json"), config)
    }

    // Writes through a temporary file and renames it, so the target is never left half written.
    private fun atomicWrite(file: File, value: String) {
        val pending = File.createTempFile(file.name, ".tmp", file.parentFile)
        try {
            pending.outputStream().use { stream ->
                stream.write(value.toByteArray(Charsets.UTF_8))
                stream.fd.sync()
            }
            if (!pending.renameTo(file)) error("Не удалось сохранить настройки VPN.")
        } finally {
            // After a successful rename the temporary path is gone and this delete does nothing;
            // it only clears leftovers when writing or renaming failed.
            pending.delete()
        }
    }
}
