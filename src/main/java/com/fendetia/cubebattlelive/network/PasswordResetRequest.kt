/*
 * Holds the email address for a password reset request, serializable with kotlinx.serialization.
 */
package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetRequest(
    val email: String
)
