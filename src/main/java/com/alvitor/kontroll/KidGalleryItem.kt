/*
 * Draws one square cell of a media grid: the file's thumbnail, a dimmed play overlay for videos
 * and, in selection mode, a check badge at the top-right corner. The class keeps the state holders
 * it shares with the rest of the gallery: the set of selected IDs, the selection-mode flag, the
 * current page index and the viewing flag. A long press and a tap each build an action object from
 * these holders and call it at once, so the other readers of the holders see any change it makes.
 * Because Content reads selectedIds and selecting, the cell recomposes when either of them
 * changes.
 */
package com.alvitor.kontroll

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@OptIn(ExperimentalFoundationApi::class)
internal class KidGalleryItem(
    private val items: List<MediaFile>,
    private val selectedIds: MutableState<Set<Long>>,
    private val selecting: MutableState<Boolean>,
    private val currentPage: MutableIntState,
    private val viewing: MutableState<Boolean>,
) {
    @Composable
    fun Content(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws.
        val file = items[index]
        // Selection is matched by file id, so two entries with the same id show as selected
        // together.
        val isSelected = file.id in selectedIds.value
        Box(
            modifier =
                Modifier
                    .aspectRatio(1f)
                    .padding(2.dp)
                    .then(
                        if (selecting.value && isSelected) {
                            // A border is drawn only when selection mode is on and the file is
                            // selected, so an id left in the set after selection mode ends shows
                            // no border.
                            Modifier.border(3.dp, Color(0xFF42A5F5), RoundedCornerShape(6.dp))
                        } else {
                            // The empty Modifier leaves the chain unchanged, so the click handling
                            // below still applies.
                            Modifier
                        },
                    ).combinedClickable(
                        onLongClick = { SelectFileAction(file, selecting, selectedIds)() },
                        onClick = {
                            FileTapAction(
                                checked = isSelected,
                                file = file,
                                index = index,
                                selecting = selecting,
                                selectedIds = selectedIds,
                                currentPage = currentPage,
                                viewing = viewing,
                            )()
                        },
                    ),
            contentAlignment = Alignment.TopStart,
        ) {
            // The cell is square because of aspectRatio(1f), and Crop fills that square with the
            // image, cutting off whatever overflows.
            AsyncImage(
                model = file.uri,
                contentDescription = file.name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(4.dp)),
            )
            // Children of the Box are drawn in order, so this dimmed layer and its icon sit on top
            // of the thumbnail.
            if (file.mediaType == MediaType.VIDEO) {
                Box(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.25f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.PlayCircle,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(36.dp),
                    )
                }
            }
            // While selection mode is on, every cell shows the badge; a blue tint marks a selected
            // file and a faint white tint marks an unselected one.
            if (selecting.value) {
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    contentDescription = null,
                    tint = if (isSelected) Color(0xFF1E88E5) else Color.White.copy(alpha = 0.85f),
                    modifier =
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(6.dp)
                            .size(22.dp)
                            .background(Color.Black.copy(alpha = 0.25f), CircleShape),
                )
            }
        }
    }
}
