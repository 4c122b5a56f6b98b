/*
 * Shows a rounded-square avatar: an image when the source yields a loadable model, otherwise the
 * name's first two characters in upper case. The model is rebuilt only when source changes, and
 * both branches share the same size, clip and background.
 */
package com.fendetia.cubebattlelive.ui.components

import android.util.Base64
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fendetia.cubebattlelive.ui.theme.CblCard
import com.fendetia.cubebattlelive.ui.theme.CblElectric

@Composable
fun CblAvatar(
    name: String,
    source: String?,
    size: Dp,
    cornerRadius: Dp = size / 4,
    modifier: Modifier = Modifier
) {
    // Data URIs are decoded to raw bytes; any other source is handed to Coil unchanged.
    val model = remember(source) {
        // A null or blank source, a data URI lacking "base64," or with an empty payload, and
        // Base64 that fails to decode all end as null, which selects the initials.
        when {
            source.isNullOrBlank() -> null
            source.startsWith("data:") -> source.substringAfter("base64,", "").ifEmpty { null }?.let {
                runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull()
            }
            else -> source
        }
    }
    // The default radius is a quarter of size, so a 48dp avatar gets 12dp corners.
    val shape = RoundedCornerShape(cornerRadius)
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(CblCard),
        contentAlignment = Alignment.Center
    ) {
        if (model != null) {
            AsyncImage(
                model = model,
                contentDescription = "$name avatar",
                modifier = Modifier.size(size),
                contentScale = ContentScale.Crop
            )
        } else {
            // A 48dp avatar gets 48 × 0.34 = 16.32sp text; a one-character name shows just that
            // character.
            Text(
                name.take(2).uppercase(),
                color = CblElectric,
                fontSize = (size.value * 0.34f).sp,
                fontWeight = FontWeight.Black
            )
        }
    }
}
