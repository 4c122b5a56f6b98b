/*
 * Serializable payload that identifies one tournament to register for by its id.
 */
package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

@Serializable
data class RegisterTournamentRequest(
    val tournamentId: String,
)
