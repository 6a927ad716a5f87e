/*
 * Fixed slot contents for buttons of the music player screen: three text labels and the previous
 * and next skip icons. Each is a val holding a composable lambda that takes no parameters and
 * reads no state. The same instance can therefore be handed to a button's content slot on every
 * recomposition. All are tinted with MusicInk, and the labels share a bold weight, differing only
 * in text, padding and size.
 */
package com.alvitor.kontroll

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Stateless slot contents (button labels and icons) shared by the music player screen.
internal object ComposableSingletonsMusicPlayerScreen {
    /**
     * Kept as a val so one lambda instance serves every use; it reads no state and takes no
     * parameters. Center alignment only shows when this label wraps onto more than one line.
     */
    internal val addPhoneSongsLabel: @Composable () -> Unit = {
        Text(
            text = "Lisa telefoni laulud",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            color = MusicInk,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }

    /**
     * Uses 16.sp, one step above the other labels' 15.sp.
     */
    internal val backLabel: @Composable () -> Unit = {
        Text(
            text = "\u2190 Tagasi",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
            color = MusicInk,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Its 12 dp side padding is narrower than the 14 dp of the other two labels, and unlike
     * addPhoneSongsLabel it sets no text alignment.
     */
    internal val homeLabel: @Composable () -> Unit = {
        Text(
            text = "Avaleht",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
            color = MusicInk,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * The icon has no visible text, so contentDescription gives screen readers a spoken name;
     * size(36.dp) sets both width and height.
     */
    internal val previousIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.SkipPrevious,
            contentDescription = "Eelmine",
            modifier = Modifier.size(36.dp),
            tint = MusicInk,
        )
    }

    /**
     * Matches previousIcon's size and tint so both skip buttons look alike.
     */
    internal val nextIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.SkipNext,
            contentDescription = "J\u00e4rgmine",
            modifier = Modifier.size(36.dp),
            tint = MusicInk,
        )
    }
}
