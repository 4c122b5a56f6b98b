/*
 * Serializable error body whose error message defaults to null when the field is absent.
 */
package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(
    val error: String? = null
)
