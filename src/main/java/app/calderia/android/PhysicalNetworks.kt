/*
 * Builds one candidate record for each network that the connectivity service lists, then hands the
 * list to PhysicalNetworkPolicy to pick one. Networks in the excluded set, and those without
 * capabilities, link properties or an interface name, are dropped before ranking.
 */
package app.calderia.android

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build

@Suppress("DEPRECATION")
internal object PhysicalNetworks {
    fun select(
        connectivity: ConnectivityManager,
        excluded: Set<Network> = emptySet(),
    ): Network? {
        // The active network is read once, so every candidate's isDefault is compared against the
        // same value.
        @Suppress("MissingPermission")
        val activeNetwork = connectivity.activeNetwork
        val candidates = connectivity.allNetworks.mapNotNull { network ->
            if (network in excluded) return@mapNotNull null
            val capabilities =
                connectivity.getNetworkCapabilities(network) ?: return@mapNotNull null
            val properties = connectivity.getLinkProperties(network) ?: return@mapNotNull null
            // A network with no named interface is skipped, and the interface name is the only
            // link property read.
            if (properties.interfaceName.isNullOrBlank()) return@mapNotNull null
            // Below API 28 the suspended capability is not checked, so notSuspended is true there.
            PhysicalCandidate(
                network = network,
                internet =
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                notVpn = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN),
                validated =
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                isDefault = network == activeNetwork,
                ethernet = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET),
                wifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                cellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
                notSuspended = Build.VERSION.SDK_INT < Build.VERSION_CODES.P ||
                    capabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED,
                    ),
            )
        }
        return PhysicalNetworkPolicy.choose(candidates)
    }
}
