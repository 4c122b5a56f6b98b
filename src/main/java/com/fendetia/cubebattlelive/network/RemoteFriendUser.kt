/*
 * Serializable user record nested in each friend request; every field is required except
 * avatarUrl, which becomes null when absent.
 */
package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

@Serializable
data class RemoteFriendUser(
    val id: String,
    val username: String,
    val avatarUrl: String? = null,
    val rating: String,
    val status: String
)
