/*
 * Serializable reply whose fields fall back to false and null when the decoded payload omits them.
 */
package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

@Serializable
data class RankedSubmitResponse(
    val ok: Boolean = false,
    val submissionId: String? = null,
)
