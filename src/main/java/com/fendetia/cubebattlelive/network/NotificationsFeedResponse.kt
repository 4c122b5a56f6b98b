package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

/**
 * Unread counts the notifications with no readAt; both fields default to empty.
 */
@Serializable
data class NotificationsFeedResponse(
    val notifications: List<RemoteNotification> = emptyList(),
    val unread: Int = 0,
)
