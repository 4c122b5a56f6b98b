/*
 * Ranked attempt formats, where target is how many solves an attempt needs.
 */
package com.fendetia.cubebattlelive.model

enum class RankedAttemptFormat(
    val label: String,
    val target: Int,
) {
    AO5("Ao5", 5),
    SINGLE("Single", 1),
}
