/*
 * Serializable holder of a RemoteSolve list, with the same shape as SolveSyncRequest.
 */
package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

@Serializable
data class SolveSyncResponse(
    val solves: List<RemoteSolve>,
)
