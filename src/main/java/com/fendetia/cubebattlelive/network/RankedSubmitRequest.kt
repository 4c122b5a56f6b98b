/*
 * Serializable payload pairing an event and a format with the list of solves submitted for
 * ranking.
 */
package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

@Serializable
data class RankedSubmitRequest(
    val event: String,
    val format: String,
    val solves: List<RankedSolveSubmission>,
)
