/*
 * Holds one timed solve as a serializable record, including its penalty and its created, modified
 * and deleted instants. finalTimeMs turns the raw time and penalty into the time that counts.
 * toRemote and fromRemote copy the same fields to and from RemoteSolve, while create builds a new
 * record with a random UUID.
 */
package com.fendetia.cubebattlelive.model

import com.fendetia.cubebattlelive.network.InstantSerializer
import com.fendetia.cubebattlelive.network.RemoteSolve
import kotlinx.serialization.Serializable
import java.time.Instant
import java.util.UUID

@Serializable
data class SolveRecord(
    val id: String,
    val event: String,
    val scramble: String,
    val rawTimeMs: Int,
    val penalty: SolvePenalty = SolvePenalty.NONE,
    @Serializable(with = InstantSerializer::class)
    val createdAt: Instant,
    @Serializable(with = InstantSerializer::class)
    val modifiedAt: Instant,
    @Serializable(with = InstantSerializer::class)
    val deletedAt: Instant? = null
) {
    /**
     * Deletion is checked first, so a deleted solve has no time whatever its penalty. Any penalty
     * other than NONE or PLUS_TWO also gives null. Example: 12_340 with PLUS_TWO gives 14_340.
     */
    val finalTimeMs: Int?
        get() = when {
            deletedAt != null -> null
            penalty == SolvePenalty.NONE -> rawTimeMs
            penalty == SolvePenalty.PLUS_TWO -> rawTimeMs + 2_000
            else -> null
        }

    /**
     * id is sent as clientId and createdAt as solvedAt; fromRemote reads these same pairs back.
     */
    fun toRemote(): RemoteSolve = RemoteSolve(
        clientId = id,
        event = event,
        scramble = scramble,
        rawTimeMs = rawTimeMs,
        penalty = penalty.wire,
        solvedAt = createdAt,
        modifiedAt = modifiedAt,
        deletedAt = deletedAt
    )

    companion object {
        fun create(
            event: CubeEvent,
            scramble: String,
            rawTimeMs: Int,
            penalty: SolvePenalty
        ): SolveRecord {
            // One instant feeds both timestamps, so a new record starts with modifiedAt equal to
            // createdAt.
            val now = Instant.now()
            return SolveRecord(
                id = UUID.randomUUID().toString(),
                event = event.apiValue,
                scramble = scramble,
                rawTimeMs = rawTimeMs,
                penalty = penalty,
                createdAt = now,
                modifiedAt = now,
                deletedAt = null
            )
        }

        fun fromRemote(remote: RemoteSolve): SolveRecord = SolveRecord(
            id = remote.clientId,
            event = remote.event,
            scramble = remote.scramble,
            rawTimeMs = remote.rawTimeMs,
            penalty = SolvePenalty.fromWire(remote.penalty),
            createdAt = remote.solvedAt,
            modifiedAt = remote.modifiedAt,
            deletedAt = remote.deletedAt
        )
    }
}
