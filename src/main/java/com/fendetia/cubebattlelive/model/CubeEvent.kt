/*
 * Lists the puzzle events, each pairing the string used with the API, a scramble move count and a
 * ranked display name; fromApiValue maps an incoming API string back to its entry.
 */
package com.fendetia.cubebattlelive.model

enum class CubeEvent(
    val apiValue: String,
    val scrambleLength: Int,
    val rankedName: String,
) {
    THREE_BY_THREE("3×3", 20, "3x3x3"),
    TWO_BY_TWO("2×2", 11, "2x2x2"),
    ONE_HANDED("OH", 20, "One-Handed"),
    FOUR_BY_FOUR("4×4", 40, "4x4x4"),
    FIVE_BY_FIVE("5×5", 60, "5x5x5"),
    SIX_BY_SIX("6×6", 80, "6x6x6"),
    SEVEN_BY_SEVEN("7×7", 100, "7x7x7"),
    PYRAMINX("Pyraminx", 10, "Pyraminx"),
    MEGAMINX("Megaminx", 20, "Megaminx"),
    SKEWB("Skewb", 11, "Skewb"),
    SQUARE_ONE("Square-1", 20, "Square-1"),
    CLOCK("Clock", 20, "Clock"),
    FTO("FTO", 30, "FTO");

    val label: String
        get() = apiValue

    companion object {
        /**
         * A string that matches no apiValue exactly falls back to THREE_BY_THREE; for example,
         * "3x3" written with a plain x becomes THREE_BY_THREE.
         */
        fun fromApiValue(value: String): CubeEvent =
            entries.firstOrNull { it.apiValue == value } ?: THREE_BY_THREE
    }
}
