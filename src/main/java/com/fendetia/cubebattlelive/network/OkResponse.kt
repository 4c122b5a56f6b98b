package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

/**
 * A missing ok reads as false.
 */
@Serializable
data class OkResponse(
    val ok: Boolean = false
)
