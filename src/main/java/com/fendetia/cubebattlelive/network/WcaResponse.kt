package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

/**
 * The WCA ID the server stored; null when it sent none.
 */
@Serializable
data class WcaResponse(
    val wcaId: String? = null
)
