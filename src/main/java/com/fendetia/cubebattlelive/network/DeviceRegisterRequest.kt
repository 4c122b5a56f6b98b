/*
 * Device-registration request body carrying two required strings: a token and an environment.
 */
package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRegisterRequest(
    val token: String,
    val environment: String
)
