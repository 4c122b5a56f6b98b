/*
 * A full-screen placeholder in the app's background color, with the wordmark over an indeterminate
 * spinner, centered together.
 */
package com.fendetia.cubebattlelive.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fendetia.cubebattlelive.ui.auth.BrandWordmark
import com.fendetia.cubebattlelive.ui.theme.CblBackground
import com.fendetia.cubebattlelive.ui.theme.CblElectric

/** Shown while the stored session is restored: the brand and a spinner. */
@Composable
fun LaunchScreen() {
    // spacedBy with CenterVertically keeps a fixed 24 dp gap between the two children and centers
    // the pair in the screen's height.
    Column(
        modifier = Modifier.fillMaxSize().background(CblBackground),
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BrandWordmark()
        // No progress value is given, so the spinner keeps turning until the caller stops showing
        // this screen.
        CircularProgressIndicator(color = CblElectric)
    }
}
