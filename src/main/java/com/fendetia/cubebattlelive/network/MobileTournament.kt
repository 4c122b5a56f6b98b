/*
 * Tournament data decoded by kotlinx serialization, with timestamps read through
 * InstantSerializer, plus computed properties that derive display state from status, the open
 * flags and the caller's own entry.
 */
package com.fendetia.cubebattlelive.network

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Of the timestamps, only seedingClosesAt must be present in the payload; fields with defaults may
 * be left out.
 */
@Serializable
data class MobileTournament(
    val id: String,
    val title: String,
    val status: String,
    val event: String,
    val bracketSize: Int,
    @Serializable(with = InstantSerializer::class) val registrationClosesAt: Instant? = null,
    @Serializable(with = InstantSerializer::class) val seedingOpensAt: Instant? = null,
    @Serializable(with = InstantSerializer::class) val seedingClosesAt: Instant,
    val registrationOpen: Boolean,
    val seedingOpen: Boolean,
    val entrantCount: Int,
    val champion: String? = null,
    val bracketUrl: String? = null,
    val watchUrl: String? = null,
    val myBracketRoomCode: String? = null,
    val myEntry: TournamentEntry? = null,
    val standings: List<TournamentStanding> = emptyList(),
) {
    /**
     * Depends on myEntry alone, not on entrantCount.
     */
    val isRegistered: Boolean get() = myEntry != null
    val isComplete: Boolean get() = status == "complete"

    val statusLabel: String
        get() = when {
            // The first match wins, so "complete" outranks both open flags, and registration
            // outranks seeding when both are true.
            isComplete -> "Complete"
            status == "bracket" -> "Bracket Live"
            registrationOpen -> "Registration Open"
            seedingOpen -> "Seeding Open"
            else -> "Registration Closed"
        }
}
