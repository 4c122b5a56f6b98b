package com.fendetia.cubebattlelive.network

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * A type starting with "tournament" names the tournament in tournamentId; a null readAt means
 * unread.
 */
@Serializable
data class RemoteNotification(
    val id: String,
    val type: String,
    val title: String,
    val body: String,
    val tournamentId: String? = null,
    @Serializable(with = InstantSerializer::class) val createdAt: Instant,
    @Serializable(with = InstantSerializer::class) val readAt: Instant? = null,
)
