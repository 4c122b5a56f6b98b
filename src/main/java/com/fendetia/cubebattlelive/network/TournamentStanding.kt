/*
 * One deserialized standing row; effectiveMs may be missing or null, while the other three fields
 * are required.
 */
package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

@Serializable
data class TournamentStanding(
    val username: String,
    val effectiveMs: Int? = null,
    val penalty: String,
    val state: String,
)
