/*
 * Builds a JSON proxy configuration for the tunnel from a server profile, the saved server choice
 * and a routing mode. The build step checks and filters the profile's nodes into VLESS outbounds
 * placed behind a selector named vpn. It then checks each bundled rule-set asset against its
 * digest in routing.json, copies it into app storage, and assembles the DNS, route and TUN
 * sections. fullProtection decides whether split rules are added or all traffic goes to the
 * selector. Near the end of the build, a saved server that has vanished from the profile is reset
 * to automatic in preferences.
 */
package app.calderia.android

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object VpnConfiguration {
    /**
     * Maps the device locale's region to one of three values; any region other than the two listed
     * becomes OTHER.
     */
    fun defaultCountry() = when (Locale.getDefault().country) {
        "RU" -> "RU"
        "KZ" -> "KZ"
        else -> "OTHER"
    }

    /**
     * Only a mode other than all combined with country RU gives false; for example, any mode with
     * KZ gives true, so split routing is used only in that one case.
     */
    fun fullProtection(mode: String, country: String): Boolean {
        return mode == "all" || country != "RU"
    }

    fun build(context: Context, profile: JSONObject, mode: String, country: String): JSONObject {
        val protocolNodes = profile.getJSONArray("nodes")
        // An empty node list, or one with more than ten nodes, fails with IllegalArgumentException
        // before any work is done.
        require(protocolNodes.length() in 1..10) { "Нет доступных серверов." }
        val discovered = (0 until protocolNodes.length()).map { protocolNodes.getJSONObject(it) }
        val preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // A null stored value is treated the same as the default auto.
        val requestedServer = preferences.getString("serverId", "auto") ?: "auto"
        val discoveredIds = discovered.map { it.getString("id") }
        // Ids become outbound tags and selector members, so they must be non-blank and unique.
        require(discoveredIds.all(String::isNotBlank) && discoveredIds.distinct().size == discoveredIds.size) {
            "Некорректный список серверов."
        }
        val countryRequest = ConnectionProfile.isCountry(requestedServer)
        // A saved id that is neither auto, nor a country, nor in this profile counts as
        // unavailable; selection then falls back to automatic candidates, and the preference is
        // rewritten further down.
        val serverUnavailable = requestedServer != "auto" && !countryRequest &&
            requestedServer !in discoveredIds
        // A country id picks every node in that country. Auto or an unavailable id picks nodes
        // whose automaticEligible is true or absent. Any other id picks only the exact node.
        val candidates = when {
            countryRequest -> discovered.filter { ConnectionProfile.countryId(it) == requestedServer }
            requestedServer == "auto" || serverUnavailable -> discovered.filter {
                it.optBoolean("automaticEligible", true)
            }
            else -> discovered.filter { it.getString("id") == requestedServer }
        }
        // This also fails when auto finds no eligible node, not only when a country has none.
        require(candidates.isNotEmpty()) { "В этой стране сейчас нет доступных серверов. Выберите другую страну или «Автоматически»." }
        val outbounds = JSONArray()
        val protocolTags = JSONArray()
        candidates.forEach { protocolNode ->
            val outbound = JSONObject(protocolNode.getJSONObject("connection").toString())
            require(outbound.optString("type", "vless") == "vless")
            // The uuid is parsed only so that a malformed one is rejected by an exception.
            UUID.fromString(outbound.getString("uuid"))
            require(outbound.getInt("server_port") in 1..65535)
            val tls = outbound.getJSONObject("tls")
            require(tls.optBoolean("enabled", true))
            val reality = tls.getJSONObject("reality")
            // The key must be exactly 43 characters from the URL-safe base64 alphabet.
            require(reality.getString("public_key").matches(Regex("[A-Za-z0-9_-]{43}")))
            // The tag equals the node id so the selector below can refer to it.
            outbound.put("type", "vless")
                .put("tag", protocolNode.getString("id"))
            tls.put("enabled", true)
                .put("utls", JSONObject().put("enabled", true).put("fingerprint", "chrome"))
            reality.put("enabled", true)
            protocolTags.put(protocolNode.getString("id"))
            outbounds.put(outbound)
        }
        // The selector lists every candidate tag and starts on the first candidate, so its default
        // follows profile order after filtering.
        outbounds.put(JSONObject().put("type", "selector")
            .put("tag", "vpn")
            .put("outbounds", protocolTags)
            .put("default", candidates.first().getString("id"))
            .put("interrupt_exist_connections", true))
        outbounds.put(JSONObject().put("type", "direct").put("tag", "direct"))
        val vpnDomains = JSONArray(listOf("api.ipify.org", "ipv4.icanhazip.com"))
        val fullProtection = fullProtection(mode, country)
        // routing.json supplies the rule-set descriptors and the vpnIPRanges that split mode uses.
        val routing = JSONObject(context.assets.open("routing.json").bufferedReader().use { it.readText() })
        val directDomains = JSONArray(listOf(
            "vendor.example", "api.vendor.example"
        ))
        val ruleSets = JSONArray()
        val snapshotSources = routing.getJSONObject("ruleSets")
        listOf(
            "blocked" to "ru-blocked",
            "russianDomains" to "ru-domains",
            "russianIPs" to "ru-ips",
        ).forEach { (snapshotKey, sourceTag) ->
            val source = snapshotSources.getJSONObject(snapshotKey)
            val assetName = source.getString("file")
            // Each asset must be named after its key; for example, blocked requires
            // routing-blocked.srs.
            require(assetName == "routing-$snapshotKey.srs")
            val snapshot = context.assets.open(assetName).use { it.readBytes() }
            // The bundled rule set must match the digest listed in routing.json
            val digest = MessageDigest.getInstance("SHA-256").digest(snapshot)
            // The digest is rendered as lowercase hex, so routing.json must list it in lowercase
            // for the comparison to pass.
            require(digest.joinToString("") { "%02x".format(it) } == source.getString("sha256")) { "Повреждены правила подключения." }
            val cacheDirectory = File(context.filesDir, "routing").apply(File::mkdirs)
            // Because the cache file is named by its digest, a changed asset goes to a new file
            // rather than replacing an existing one.
            val cacheFile = File(
                cacheDirectory,
                source.getString("sha256") + ".srs"
            )
            // The file is rewritten only when missing or different, and it is written to a .tmp
            // file first so the final name is given only to a fully written file.
            if (!cacheFile.exists() || !cacheFile.readBytes().contentEquals(snapshot)) {
                val temporary = File(cacheDirectory, cacheFile.name + ".tmp")
                temporary.writeBytes(snapshot)
                check(temporary.renameTo(cacheFile)) { "Не удалось сохранить правила подключения." }
            }
            ruleSets.put(JSONObject()
                .put("type", "local")
                .put("tag", sourceTag)
                .put("format", "binary")
                .put("path", cacheFile.absolutePath))
        }
        val sniffAction = JSONObject().put("action", "sniff")
        // These first three rules apply in both modes: sniffing, DNS hijacking, and private
        // addresses sent direct.
        val routeRules = JSONArray().put(sniffAction)
            .put(JSONObject().put("protocol", "dns").put("action", "hijack-dns"))
            .put(JSONObject().put("ip_is_private", true).put("action", "route").put("outbound", "direct"))
        val blockedRoute = JSONObject().put("rule_set", "ru-blocked").put("action", "route").put("outbound", "vpn")
        // Split mode appends rules in this order: the check domains and one fixed address go to
        // vpn; the listed direct domains go direct; the blocked rule set and vpnIPRanges go to
        // vpn; ru-domains go direct. Remaining traffic is then resolved over dns-vpn so that
        // ru-ips can match by address. Anything still unmatched reaches the route final, vpn.
        if (!fullProtection) {
            routeRules.put(
                JSONObject().put("domain_suffix", vpnDomains).put("action", "route").put("outbound", "vpn")
            ).put(
                JSONObject().put("ip_cidr", JSONArray(listOf("1.0.0.1/32"))).put("action", "route").put("outbound", "vpn")
            ).put(
                JSONObject().put("domain_suffix", directDomains).put("action", "route").put("outbound", "direct")
            ).put(
                blockedRoute
            ).put(
                JSONObject().put("ip_cidr", routing.getJSONArray("vpnIPRanges")).put("action", "route").put("outbound", "vpn")
            ).put(
                JSONObject().put("rule_set", "ru-domains").put("action", "route").put("outbound", "direct")
            ).put(
                JSONObject().put("action", "resolve").put("server", "dns-vpn").put("strategy", "ipv4_only")
            ).put(
                JSONObject().put("rule_set", "ru-ips").put("action", "route").put("outbound", "direct")
            )
        }
        // Full protection leaves the DNS rules empty, so every lookup uses the final server,
        // dns-vpn.
        val dnsRules = JSONArray()
        if (!fullProtection) {
            dnsRules.put(JSONObject().put("domain_suffix", vpnDomains).put("server", "dns-vpn"))
                .put(JSONObject().put("domain_suffix", directDomains).put("server", "dns-direct"))
                .put(JSONObject().put("rule_set", "ru-blocked").put("server", "dns-vpn"))
                .put(JSONObject().put("rule_set", "ru-domains").put("server", "dns-direct"))
        }
        // Both servers use the same resolver; dns-vpn differs only by detouring through the vpn
        // selector.
        val dns = JSONObject().put(
            "servers",
            JSONArray()
                .put(JSONObject().put("type", "https").put("tag", "dns-direct").put("server", "1.1.1.1"))
                .put(JSONObject().put("type", "https").put("tag", "dns-vpn").put("server", "1.1.1.1").put("detour", "vpn")),
        ).put("rules", dnsRules)
            .put("final", "dns-vpn")
            .put("strategy", "ipv4_only")
            .put("reverse_mapping", true)
        // strict_route is true only in full-protection mode.
        val tunnelInterface = JSONObject()
            .put("type", "tun")
            .put("tag", "device")
            .put("mtu", 1400)
            .put("address", JSONArray(listOf("172.30.91.1/30", "fd66:7276:706e::1/126")))
            .put("auto_route", true)
            .put("strict_route", fullProtection)
            .put("stack", "mixed")
        // Holds each candidate's transport list, keyed by node id and defaulting to an empty
        // array, under a custom top-level key beside the standard sections.
        val transports = JSONObject()
        candidates.forEach { protocolNode ->
            val nodeId = protocolNode.getString("id")
            transports.put(nodeId, protocolNode.optJSONArray("transports") ?: JSONArray())
        }
        val sagerNetConfig = JSONObject().put("_calderia_transports", transports)
            .put("log", JSONObject().put("level", "warn"))
            .put("dns", dns)
            .put("inbounds", JSONArray().put(tunnelInterface))
            .put("outbounds", outbounds)
            .put("route", JSONObject().put("rule_set", ruleSets).put("rules", routeRules)
                .put("final", "vpn")
                .put("auto_detect_interface", true)
                .put("default_domain_resolver", JSONObject().put("server", "dns-direct")))
        // A selected server that no longer exists falls back to automatic selection
        if (serverUnavailable && preferences.getString("serverId", "auto") == requestedServer) {
            // Rewritten only if the preference still holds the id read at the start, so a choice
            // made in the meantime is kept. commit is synchronous, and its failure aborts the
            // build.
            val committed = preferences.edit()
                .putString("serverId", "auto")
                .remove("serverName")
                .putBoolean("serverSelectionChanged", true)
                .commit()
            check(committed) { "Не удалось сохранить автоматический выбор сервера." }
        }
        val rendered = sagerNetConfig.toString()
        // The rendered JSON is capped at 256 KiB of UTF-8 bytes; a larger configuration is
        // rejected even after the preference reset above.
        require(rendered.toByteArray().size <= 256 * 1024) { "Слишком большая конфигурация подключения." }
        return sagerNetConfig
    }
}
