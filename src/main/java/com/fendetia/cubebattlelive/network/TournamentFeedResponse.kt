/*
 * Deserialized feed body: a missing viewer becomes null and missing tournaments an empty list.
 */
package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

@Serializable
data class TournamentFeedResponse(
    val viewer: TournamentViewer? = null,
    val tournaments: List<MobileTournament> = emptyList(),
)
