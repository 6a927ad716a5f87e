/*
 * Renders one row of a lazy track list for the index the list passes in, reading the track from a
 * shared list of media files. The row compares the track's id with currentTrackId to decide its
 * background, badge colour, badge text and title weight, and uses isPlaying to tell two highlight
 * states apart. Tapping the row calls onPlayAt with that index through a PlayAtClick remembered
 * per onPlayAt and index, so recomposition keeps the same click handler.
 */
package com.alvitor.kontroll

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One row of the music track list: track number (or a note while it plays) and track name.
internal class MusicTrackItemContent(
    private val items: List<MediaFile>,
    private val currentTrackId: Long?,
    private val isPlaying: Boolean,
    private val onPlayAt: (Int) -> Unit,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be within items, since get throws IndexOutOfBoundsException otherwise.
        val track: MediaFile = items.get(index)
        // A null currentTrackId means no track is selected, so no row counts as current.
        val isCurrent = currentTrackId != null && track.id == currentTrackId
        // A current, playing track gets the strongest tint, a current but paused one a lighter
        // tint, and every other row none, so the list shows both which track is loaded and whether
        // it plays.
        val rowBg =
            if (isCurrent && isPlaying) {
                Color(0xFFB3E5FC).copy(alpha = 0.85f)
            } else if (isCurrent) {
                Color(0xFFE1F5FE).copy(alpha = 0.9f)
            } else {
                Color.Transparent
            }
        // Modifier order matters: clip comes before background and clickable, so the tint and the
        // click ripple stay inside the rounded corners. The outer vertical padding sits outside
        // the clip as a gap between rows, while the inner padding lies inside the tappable area.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 2.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(rowBg)
                    .clickable(
                        onClick =
                            remember(onPlayAt, index) { PlayAtClick(onPlayAt, index) }
                    ).padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = {
                Box(
                    modifier =
                        Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(
                                if (isCurrent) {
                                    // The current track's badge uses the accent colour whether it
                                    // is playing or paused; other badges get a fixed translucent
                                    // colour.
                                    MusicSky
                                } else {
                                    Color(0xFFB0BEC5).copy(alpha = 0.45f)
                                },
                            ),
                    contentAlignment = Alignment.Center,
                    content = {
                        Text(
                            text =
                                when {
                                    // The note replaces the number only while the current track
                                    // plays; otherwise the badge shows the 1-based position, so
                                    // index 0 shows "1".
                                    isCurrent && isPlaying -> "♪"
                                    else -> (index + 1).toString()
                                },
                            color = if (isCurrent) Color.White else MusicInkSoft,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    },
                )
                Spacer(Modifier.width(12.dp))
                Text(
                    text = track.name,
                    modifier = Modifier.weight(1f),
                    color = MusicInk,
                    fontSize = 16.sp,
                    fontWeight = if (isCurrent) FontWeight.ExtraBold else FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
        )
    }
}
