package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

/**
 * The signed-in user as the server sends it; only username is required, the rest may be absent.
 */
@Serializable
data class MobileUser(
    val username: String,
    val avatarUrl: String? = null,
    val emailVerified: Boolean? = null,
    val wcaId: String? = null,
)
