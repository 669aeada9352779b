/*
 * Picks the best network that has internet and is not a VPN, or returns null when none qualifies.
 */
package app.calderia.android

internal object PhysicalNetworkPolicy {
    fun <T> choose(candidates: List<PhysicalCandidate<T>>): T? = candidates
        .filter { it.internet && it.notVpn }
        .maxWithOrNull(
            compareBy(
                { if (it.notSuspended) 1 else 0 },
                { if (it.validated) 1 else 0 },
                { if (it.isDefault) 1 else 0 },
                {
                    // Keys are compared in order, so the transport rank only matters when the
                    // earlier keys tie.
                    when {
                        it.ethernet -> 3
                        it.wifi -> 2
                        it.cellular -> 1
                        else -> 0
                    }
                },
            ),
        )?.network
}
