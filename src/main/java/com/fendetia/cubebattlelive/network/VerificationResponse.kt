package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

/**
 * Sent is false when the server did not send the email; a missing value reads as false.
 */
@Serializable
data class VerificationResponse(
    val sent: Boolean = false
)
