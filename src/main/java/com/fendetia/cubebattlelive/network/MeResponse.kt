/*
 * Wraps one MobileUser under a "user" key for kotlinx serialization.
 */
package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val user: MobileUser
)
