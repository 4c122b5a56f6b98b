/*
 * Computes a personal best and a trimmed average from finalTimeMs, where null marks a solve that
 * does not count.
 */
package com.fendetia.cubebattlelive.model

object SolveStats {
    fun personalBestMs(solves: List<SolveRecord>): Int? {
        return solves.mapNotNull { it.finalTimeMs }.minOrNull()
    }

    /**
     * Uses the first count solves in the caller's order. Example: times 10,12,null,11,13 sort to
     * 10,11,12,13; dropping the best leaves 11,12,13, which averages 12.
     */
    fun averageMs(solves: List<SolveRecord>, count: Int): Int? {
        val sample = solves.take(count)
        if (sample.size < count) return null
        val times = sample.map { it.finalTimeMs }
        val dnfCount = times.count { it == null }
        if (dnfCount > 1) return null
        val finiteTimes = times.filterNotNull().sorted()
        // Best and worst are dropped; a single DNF takes the place of the worst.
        val counted = when (dnfCount) {
            0 -> {
                if (finiteTimes.size < 3) return null
                finiteTimes.drop(1).dropLast(1)
            }
            1 -> {
                if (finiteTimes.size < 2) return null
                finiteTimes.drop(1)
            }
            else -> return null
        }
        // The sum is taken as Long to avoid Int overflow, and the division truncates.
        return (counted.sumOf { it.toLong() } / counted.size).toInt()
    }
}
