/*
 * Builds random scramble text for each CubeEvent, with no state of its own between calls. generate
 * picks a builder by event: face-turn puzzles go through moveScramble with their own face list,
 * suffix set and the event's scrambleLength, while Pyraminx, Megaminx, Square-1 and Clock have
 * dedicated builders. All randomness comes from Kotlin's default Random, so results are not
 * repeatable between calls.
 */
package com.fendetia.cubebattlelive.timer

import com.fendetia.cubebattlelive.model.CubeEvent
import kotlin.random.Random

object ScrambleGenerator {
    /**
     * Each move gets one of these uniformly: plain, prime or double turn.
     */
    private val DEFAULT_SUFFIXES = listOf("", "'", "2")
    /**
     * Only plain and prime turns are offered here.
     */
    private val THIRD_TURN_SUFFIXES = listOf("", "'")

    fun generate(event: CubeEvent): String {
        return when (event) {
            CubeEvent.TWO_BY_TWO -> moveScramble(listOf("U", "R", "F"), length = event.scrambleLength)
            CubeEvent.THREE_BY_THREE,
            CubeEvent.ONE_HANDED -> moveScramble(listOf("U", "D", "L", "R", "F", "B"), length = event.scrambleLength)

            CubeEvent.FOUR_BY_FOUR,
            CubeEvent.FIVE_BY_FIVE -> moveScramble(
                listOf("U", "D", "L", "R", "F", "B", "Uw", "Dw", "Lw", "Rw", "Fw", "Bw"),
                length = event.scrambleLength
            )

            CubeEvent.SIX_BY_SIX,
            CubeEvent.SEVEN_BY_SEVEN -> moveScramble(
                listOf("U", "D", "L", "R", "F", "B", "Uw", "Dw", "Lw", "Rw", "Fw", "Bw", "3Uw", "3Rw", "3Fw"),
                length = event.scrambleLength
            )

            CubeEvent.PYRAMINX -> pyraminxScramble()
            CubeEvent.SKEWB -> moveScramble(listOf("U", "L", "R", "B"), THIRD_TURN_SUFFIXES, event.scrambleLength)
            CubeEvent.MEGAMINX -> megaminxScramble()
            CubeEvent.SQUARE_ONE -> squareOneScramble()
            CubeEvent.CLOCK -> clockScramble()
            CubeEvent.FTO -> moveScramble(
                listOf("U", "D", "L", "R", "F", "B", "BL", "BR"),
                THIRD_TURN_SUFFIXES,
                event.scrambleLength
            )
        }
    }

    private fun moveScramble(
        faces: List<String>,
        suffixes: List<String> = DEFAULT_SUFFIXES,
        length: Int
    ): String {
        val moves = mutableListOf<String>()
        var previousFace = ""
        // The length counts only accepted moves, so a rejected repeat does not shorten the result,
        // and a length of 0 returns an empty string.
        while (moves.size < length) {
            val face = faces.random()
            // Never turn the same face twice in a row
            if (face == previousFace) continue
            moves += "$face${suffixes.random()}"
            previousFace = face
        }
        return moves.joinToString(" ")
    }

    private fun pyraminxScramble(): String {
        val faces = listOf("U", "L", "R", "B")
        val base = moveScramble(faces, THIRD_TURN_SUFFIXES, CubeEvent.PYRAMINX.scrambleLength)
        // Each of the four tips is kept with a one-in-two chance and gets a random direction, so
        // zero to four tip moves follow the base scramble.
        val tips = listOf("u", "l", "r", "b").mapNotNull { tip ->
            if (Random.nextBoolean()) "$tip${if (Random.nextBoolean()) "" else "'"}" else null
        }
        return if (tips.isEmpty()) base else "$base ${tips.joinToString(" ")}"
    }

    private fun megaminxScramble(): String {
        // Produces seven lines. Each line holds ten moves, each ending in "++" or "--", and ends
        // with a random U or U'.
        return (0 until 7).joinToString("\n") {
            (0 until 10).joinToString(" ") {
                // Even positions are R and odd positions are D, so every line runs R, D, R, D and
                // so on.
                val face = if (it % 2 == 0) "R" else "D"
                "$face${if (Random.nextBoolean()) "++" else "--"}"
            } + if (Random.nextBoolean()) " U" else " U'"
        }
    }

    private fun squareOneScramble(): String {
        val turns = mutableListOf<String>()
        while (turns.size < 12) {
            // nextInt excludes its upper bound, so each layer amount lies in -5..6.
            val top = Random.nextInt(-5, 7)
            val bottom = Random.nextInt(-5, 7)
            // A (0,0) pair would move nothing, so it is drawn again and does not count toward the
            // twelve.
            if (top == 0 && bottom == 0) continue
            turns += "($top,$bottom)"
        }
        return turns.joinToString(" / ")
    }

    private fun clockScramble(): String {
        // Each pin entry is the label, an amount from 1 to 6 and a sign, for example "UR4+".
        fun pin(label: String) = "$label${Random.nextInt(1, 7)}${if (Random.nextBoolean()) "+" else "-"}"
        val front = listOf("UR", "DR", "DL", "UL", "U", "R", "D", "L", "ALL").map(::pin)
        val back = listOf("U", "R", "D", "L", "ALL").map(::pin)
        // The result has nine front entries, then "y2", then five back entries.
        return (front + "y2" + back).joinToString(" ")
    }
}
