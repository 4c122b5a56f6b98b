/*
 * Serializable response holding an optional status string that stays null if the field is missing.
 */
package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

@Serializable
data class FriendActionResponse(
    val status: String? = null
)
