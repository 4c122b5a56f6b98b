/*
 * Serializable scramble with start and expiry times. Each Instant goes through InstantSerializer
 * because kotlinx.serialization has no built-in Instant serializer.
 */
package com.fendetia.cubebattlelive.network

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class TournamentAttempt(
    val scramble: String,
    @Serializable(with = InstantSerializer::class) val startedAt: Instant,
    @Serializable(with = InstantSerializer::class) val expiresAt: Instant,
)
