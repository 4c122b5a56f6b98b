/*
 * Serializable login reply holding a token, its expiresIn value, and a MobileUser.
 */
package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val token: String,
    val expiresIn: Int,
    val user: MobileUser
)
