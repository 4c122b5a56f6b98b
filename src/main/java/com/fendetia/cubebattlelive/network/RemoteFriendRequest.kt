/*
 * Serializable record pairing a friend request's id with the nested user data it carries.
 */
package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

@Serializable
data class RemoteFriendRequest(
    val requestId: String,
    val user: RemoteFriendUser
)
