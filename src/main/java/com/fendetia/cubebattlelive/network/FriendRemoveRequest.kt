/*
 * Serializable request body carrying one required userId; decoding fails without it.
 */
package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

@Serializable
data class FriendRemoveRequest(
    val userId: String
)
