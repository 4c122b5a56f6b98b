/*
 * Serializable request with one flag, all, which is true unless a caller passes false.
 */
package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

@Serializable
data class MarkNotificationsRequest(
    val all: Boolean = true
)
