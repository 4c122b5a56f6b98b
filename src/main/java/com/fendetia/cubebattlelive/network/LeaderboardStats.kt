/*
 * Leaderboard summary counts; any field missing from the payload decodes as zero.
 */
package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

@Serializable
data class LeaderboardStats(
    val registeredCubers: Int = 0,
    val rankedCubers: Int = 0,
    val officialMatches: Int = 0,
    val rankedSubmissions: Int = 0,
)
