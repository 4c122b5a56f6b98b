/*
 * Serializable request payload that holds only the tournament id.
 */
package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

@Serializable
data class TournamentAttemptStartRequest(
    val tournamentId: String,
)
