/*
 * Check-in reply; missing fields decode as false and null, with timestamps read through
 * InstantSerializer.
 */
package com.fendetia.cubebattlelive.network

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class CheckInResponse(
    val ok: Boolean = false,
    @Serializable(with = InstantSerializer::class)
    val checkedInAt: Instant? = null
)
