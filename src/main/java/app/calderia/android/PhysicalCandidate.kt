package app.calderia.android

/**
 * The facts about one network that PhysicalNetworkPolicy ranks. T keeps the policy free of
 * Network.
 */
internal data class PhysicalCandidate<T>(
    val network: T,
    val internet: Boolean,
    val notVpn: Boolean,
    val validated: Boolean,
    val isDefault: Boolean,
    val ethernet: Boolean,
    val wifi: Boolean,
    val cellular: Boolean,
    // Suspension is only reported on API 28+; treated as not suspended otherwise.
    val notSuspended: Boolean = true,
)
