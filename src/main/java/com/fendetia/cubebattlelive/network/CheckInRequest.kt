/*
 * Request body naming the tournament for the check-in call.
 */
package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

@Serializable
data class CheckInRequest(
    val tournamentId: String,
)
