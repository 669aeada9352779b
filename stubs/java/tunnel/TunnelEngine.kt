// Stand-in for the tunnel engine that runs the JSON config VpnConfiguration.build makes (the real
// engine can't run here). It checks the config it is given and, while started, answers the
// tunnel's DNS on a loopback address through the JVM's resolver (so through jdk.net.hosts.file).
// Traffic needs no routing: in this host the JVM already reaches the stand-in servers through its
// https.proxyHost setting.
package tunnel

import android.os.ParcelFileDescriptor
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.UnknownHostException
import java.nio.ByteBuffer
import org.json.JSONArray
import org.json.JSONObject

class TunnelEngine {
    // TunnelChecks always asks port 53, which needs root; the tests run as root.
    val dnsAddress = "127.0.91.53"
    private var socket: DatagramSocket? = null
    private var server: Thread? = null

    fun validate(config: JSONObject) {
        val tun = objects(config.optJSONArray("inbounds")).firstOrNull { it.optString("type") == "tun" }
            ?: invalid("inbounds has no tun")
        if ((tun.optJSONArray("address")?.length() ?: 0) == 0 || tun.optInt("mtu") <= 0) invalid("the tun needs an address and an mtu")
        val outbounds = objects(config.optJSONArray("outbounds")).associateBy { it.optString("tag") }
        val selector = outbounds["vpn"]?.takeIf { it.optString("type") == "selector" } ?: invalid("no \"vpn\" selector")
        val members = selector.optJSONArray("outbounds").let { list -> List(list?.length() ?: 0) { list!!.getString(it) } }
        if (selector.optString("default") !in members) invalid("the selector's default ${selector.optString("default")} is not among its outbounds")
        members.forEach { tag ->
            val node = outbounds[tag]?.takeIf { it.optString("type") == "vless" } ?: invalid("the selector lists $tag, which is no vless outbound")
            if (node.optString("server").isEmpty() || node.optInt("server_port") !in 1..65535 || node.optString("uuid").isEmpty()) {
                invalid("outbound $tag needs a server, a server_port and a uuid")
            }
        }
        val last = config.optJSONObject("route")?.optString("final") ?: invalid("no route")
        if (last !in outbounds) invalid("the route's final \"$last\" is no outbound")
    }

    @Synchronized fun start(config: JSONObject, tun: ParcelFileDescriptor) {
        validate(config)
        check(socket == null) { "The engine is already running." }
        check(tun.fileDescriptor.valid()) { "The tun is closed." }
        val dns = DatagramSocket(InetSocketAddress(dnsAddress, 53))
        socket = dns
        server = Thread({ serve(dns) }, "tunnel-dns").apply { isDaemon = true; start() }
    }

    @Synchronized fun stop() {
        socket?.close()
        socket = null
        // A socket closed while its thread waits in receive() lets go of the port only once that
        // thread has left it, so the next start can bind the address again.
        server?.join(2_000)
        server = null
    }

    private fun serve(socket: DatagramSocket) {
        val packet = DatagramPacket(ByteArray(512), 512)
        while (!socket.isClosed) {
            try {
                packet.length = 512
                socket.receive(packet)
                val reply = answer(packet.data.copyOf(packet.length))
                socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
            } catch (e: IOException) {
                // Closing the socket ends the loop; a packet too short to answer is dropped.
            } catch (e: RuntimeException) {
            }
        }
    }

    // An A query gets the resolver's IPv4 addresses, an unknown name NXDOMAIN, an unreadable
    // question SERVFAIL; other types get an empty answer, as the config resolves IPv4 only.
    private fun answer(query: ByteArray): ByteArray {
        val input = ByteBuffer.wrap(query)
        val id = input.short
        input.position(12)
        var code = 0
        var end = query.size
        var addresses = emptyList<ByteArray>()
        try {
            val labels = mutableListOf<String>()
            while (true) {
                val length = input.get().toInt() and 0xff
                if (length == 0) break
                require(length < 64)
                labels += String(ByteArray(length).also { input.get(it) }, Charsets.US_ASCII)
            }
            val type = input.short.toInt()
            input.short
            end = input.position()
            if (type == 1) addresses = InetAddress.getAllByName(labels.joinToString(".")).filterIsInstance<Inet4Address>().map { it.address }
        } catch (e: UnknownHostException) {
            code = 3
        } catch (e: Exception) {
            code = 2
            end = 12
        }
        val output = ByteBuffer.allocate(end + addresses.size * 16)
        output.putShort(id).putShort((0x8180 or code).toShort())
            .putShort(if (end > 12) 1 else 0).putShort(addresses.size.toShort()).putInt(0)
            .put(query, 12, end - 12)
        // Each answer points back at the question's name (offset 12), class IN, TTL 60 seconds.
        addresses.forEach { output.putShort(0xC00C.toShort()).putShort(1).putShort(1).putInt(60).putShort(4).put(it) }
        return output.array()
    }

    private fun invalid(message: String): Nothing = throw IllegalArgumentException("Invalid config: $message.")

    private fun objects(list: JSONArray?) = List(list?.length() ?: 0) { list!!.getJSONObject(it) }
}
