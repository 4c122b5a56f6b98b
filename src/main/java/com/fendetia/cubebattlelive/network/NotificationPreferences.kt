package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

/**
 * One flag per kind of notification; both are on until the user turns them off.
 */
@Serializable
data class NotificationPreferences(
    val tournamentAlerts: Boolean = true,
    val friendActivity: Boolean = true,
)
