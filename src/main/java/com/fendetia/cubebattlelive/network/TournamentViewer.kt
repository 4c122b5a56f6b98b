package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

/**
 * Who the tournament feed was built for; null username when signed out.
 */
@Serializable
data class TournamentViewer(
    val username: String? = null,
)
