/*
 * Defines the app's fixed palette as ARGB colour constants: mostly opaque dark blues, plus accent
 * and status colours.
 */
package com.fendetia.cubebattlelive.ui.theme

import androidx.compose.ui.graphics.Color

val CblBackground = Color(0xFF050B18)
val CblPanel = Color(0xFF0B1224)
val CblCard = Color(0xFF101A33)
val CblElectric = Color(0xFF009DFF)
val CblBright = Color(0xFF1E6FFF)
val CblAccent = Color(0xFFFF7A00)
val CblSuccess = Color(0xFF22C55E)
val CblWarning = Color(0xFFFACC15)
val CblDanger = Color(0xFFEF4444)
val CblMuted = Color(0xFF94A3B8)
/**
 * Alpha 0x14 (20 of 255, about 8%) makes this a faint white overlay rather than a solid colour.
 */
val CblEdge = Color(0x14FFFFFF)
val CblWhite = Color(0xFFFFFFFF)
