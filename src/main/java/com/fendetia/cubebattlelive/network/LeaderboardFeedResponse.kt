/*
 * Decoded leaderboard feed: event is required; absent events, stats or rows decode as empty
 * defaults.
 */
package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

@Serializable
data class LeaderboardFeedResponse(
    val event: String,
    val events: List<String> = emptyList(),
    val stats: LeaderboardStats = LeaderboardStats(),
    val rows: List<MobileLeaderboardRow> = emptyList(),
)
