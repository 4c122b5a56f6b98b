package com.fendetia.cubebattlelive.ui.tournaments

/**
 * The list tabs, in display order; label is the tab's text.
 */
enum class TournamentFilter(val label: String) {
    UPCOMING("Upcoming"),
    MINE("Mine"),
    RESULTS("Results"),
}
