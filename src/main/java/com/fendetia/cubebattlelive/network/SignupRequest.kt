/*
 * Holds username, email and password as one kotlinx-serializable sign-up record.
 */
package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

@Serializable
data class SignupRequest(val username: String, val email: String, val password: String)
