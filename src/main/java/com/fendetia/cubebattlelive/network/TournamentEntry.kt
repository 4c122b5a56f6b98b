/*
 * Serializable record of one tournament entry, where the three nullable fields default to null
 * when they are absent.
 */
package com.fendetia.cubebattlelive.network

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class TournamentEntry(
    val id: String,
    val state: String,
    val effectiveMs: Int? = null,
    val penalty: String,
    @Serializable(with = InstantSerializer::class)
    val createdAt: Instant,
    @Serializable(with = InstantSerializer::class)
    val checkedInAt: Instant? = null,
    val qualified: Boolean? = null
)
