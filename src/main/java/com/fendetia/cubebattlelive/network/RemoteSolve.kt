/*
 * Carries one timed solve as a kotlinx-serializable record, with all three timestamps encoded
 * through InstantSerializer.
 */
package com.fendetia.cubebattlelive.network

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * deletedAt defaults to null, so input lacking that field still decodes.
 */
@Serializable
data class RemoteSolve(
    val clientId: String,
    val event: String,
    val scramble: String,
    val rawTimeMs: Int,
    val penalty: String,
    @Serializable(with = InstantSerializer::class) val solvedAt: Instant,
    @Serializable(with = InstantSerializer::class) val modifiedAt: Instant,
    @Serializable(with = InstantSerializer::class) val deletedAt: Instant? = null,
)
