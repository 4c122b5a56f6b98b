/*
 * Wraps NotificationPreferences in a single preferences field, serializable with
 * kotlinx.serialization.
 */
package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

@Serializable
data class PreferencesResponse(
    val preferences: NotificationPreferences
)
