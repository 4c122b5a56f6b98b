/*
 * Enumerates the ten top-level sections, each carrying a display label and a filled Material icon.
 * Declaration order is the order that ordinal and the enum's entries follow, so reordering the
 * constants changes both.
 */
package com.fendetia.cubebattlelive.ui.shell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Leaderboard
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Timer
import androidx.compose.ui.graphics.vector.ImageVector

enum class CblSection(val label: String, val icon: ImageVector) {
    TIMER("Timer", Icons.Filled.Timer),
    SESSIONS("Sessions", Icons.Filled.BarChart),
    FRIENDS("Friends", Icons.Filled.Group),
    NOTIFICATIONS("Notifications", Icons.Filled.Notifications),
    /**
     * The label differs from the constant name here, so any code that needs display text should
     * read label, not name.
     */
    BATTLES("Live Battles", Icons.Filled.Bolt),
    TOURNAMENTS("Tournaments", Icons.Filled.EmojiEvents),
    LEADERBOARDS("Leaderboards", Icons.Filled.Leaderboard),
    TRAINING("Training", Icons.Filled.FitnessCenter),
    PROFILE("Profile", Icons.Filled.AccountCircle),
    SETTINGS("Settings", Icons.Filled.Settings)
}
