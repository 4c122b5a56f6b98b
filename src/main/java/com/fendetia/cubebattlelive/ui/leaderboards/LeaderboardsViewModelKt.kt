@file:JvmName("LeaderboardsViewModelKt")

package com.fendetia.cubebattlelive.ui.leaderboards

/**
 * Includes the default selectedEvent "3x3x3", so the initial selection always appears here.
 */
val FALLBACK_EVENTS: List<String> = listOf(
    "2x2x2",
    "3x3x3",
    "4x4x4",
    "5x5x5",
    "6x6x6",
    "7x7x7",
    "One-Handed",
    "Pyraminx",
    "Megaminx",
    "Skewb",
    "Square-1",
    "Clock",
    "FTO"
)
