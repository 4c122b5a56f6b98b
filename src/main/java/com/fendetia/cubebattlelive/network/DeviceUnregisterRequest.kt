/*
 * Serializable request body carrying one required token; decoding input without a token field
 * fails.
 */
package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

@Serializable
data class DeviceUnregisterRequest(
    val token: String
)
