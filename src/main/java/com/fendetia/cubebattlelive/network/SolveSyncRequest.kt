/*
 * Serializable wrapper that carries a list of RemoteSolve entries as one body.
 */
package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

@Serializable
data class SolveSyncRequest(
    val solves: List<RemoteSolve>,
)
