package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

/**
 * Carries the WCA ID as typed after trimming and uppercasing, e.g. "2019ABCD01".
 */
@Serializable
data class WcaConnectRequest(
    val wcaId: String
)
