package com.fendetia.cubebattlelive.model

/**
 * Penalty state for a single solve, identified by a string wire value.
 */
enum class SolvePenalty(val wire: String) {
    NONE("none"),
    PLUS_TWO("plusTwo"),
    DNF("dnf");

    /**
     * This differs from wire for PLUS_TWO, so the two strings must not be swapped.
     */
    val rankedApiValue: String
        get() = when (this) {
            NONE -> "none"
            PLUS_TWO -> "plus2"
            DNF -> "dnf"
        }

    companion object {
        /**
         * An unrecognized wire value becomes NONE, silently dropping any penalty.
         */
        fun fromWire(value: String): SolvePenalty = entries.firstOrNull { it.wire == value } ?: NONE
    }
}
