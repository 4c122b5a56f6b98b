package com.fendetia.cubebattlelive.util

import java.util.Locale

object TimeFormat {
    /**
     * Null is a DNF. Times show seconds with hundredths ("12.34"), and minutes from 60 s
     * ("1:02.50"); thousandths are cut, not rounded.
     */
    fun solveMs(ms: Int?): String {
        if (ms == null) return "DNF"
        // 62_509 ms gives 6250 hundredths and 62 s, so "1:02.50". 12_349 ms gives "12.34".
        val hundredths = ms / 10
        val seconds = hundredths / 100
        return if (seconds < 60) {
            String.format(Locale.US, "%d.%02d", seconds, hundredths % 100)
        } else {
            String.format(Locale.US, "%d:%02d.%02d", seconds / 60, seconds % 60, hundredths % 100)
        }
    }
}
