package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

/**
 * A null timeMs is a DNF; penalty is "none", "plus2" or "dnf".
 */
@Serializable
data class TournamentSubmissionRequest(
    val tournamentId: String,
    val timeMs: Int?,
    val penalty: String,
)
