package com.fendetia.cubebattlelive.model

import kotlin.math.roundToInt

data class RankedAttempt(
    val format: RankedAttemptFormat,
    val event: CubeEvent,
    val solves: List<SolveRecord> = emptyList(),
    val submitState: RankedSubmitState = RankedSubmitState.Idle,
) {
    /**
     * Extra solves past the target still count as complete.
     */
    val isComplete: Boolean get() = solves.size >= format.target

    /**
     * In a 5-solve Ao5:
     * - If all solves are valid (no DNF): drop best and worst, average the middle 3.
     * - If exactly one solve is a DNF: drop it and the fastest, average the remaining 3.
     * - If two or more solves are DNF: result is null (DNF average).
     */
    val resultMs: Int?
        get() {
            val times = solves.map { it.finalTimeMs }
            if (format == RankedAttemptFormat.SINGLE) return times.firstOrNull()
            // An unfinished or overfilled Ao5 has no result. Example: four solves give null.
            if (solves.size != format.target) return null

            val dnfCount = times.count { it == null }
            if (dnfCount > 1) return null

            // With one DNF this leaves four times. Example: 10000, 11000, 12000, 14000 drops 10000
            // and averages 12333.
            val valid = times.filterNotNull().sorted()
            return if (dnfCount == 1) {
                // Drop one DNF and the fastest real solve
                valid.drop(1).average().roundToInt()
            } else {
                // All valid: drop best and worst
                valid.drop(1).dropLast(1).average().roundToInt()
            }
        }
}
