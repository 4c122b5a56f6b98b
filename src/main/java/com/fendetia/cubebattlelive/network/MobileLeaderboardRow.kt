/*
 * Holds one ranked leaderboard entry for a user and event, decoded with kotlinx serialization.
 */
package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

@Serializable
data class MobileLeaderboardRow(
    val rank: Int,
    val userId: String,
    val username: String,
    val event: String,
    val bestSingleMs: Int? = null,
    val bestAvgMs: Int? = null,
    val solveCount: Int = 0,
    val avatarUrl: String? = null
)
