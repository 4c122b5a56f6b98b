package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

/**
 * Every list defaults to empty, so FriendsFeedResponse() is the feed before the first load.
 */
@Serializable
data class FriendsFeedResponse(
    val friends: List<RemoteFriendUser> = emptyList(),
    val incoming: List<RemoteFriendRequest> = emptyList(),
    val outgoing: List<RemoteFriendRequest> = emptyList(),
)
