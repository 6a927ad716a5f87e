/*
 * Runs a 2x2 picture-swap puzzle: the screen keeps a picture index, an `order` list that says
 * which piece sits in each slot, an optional first-tapped slot and a solved flag. Taps go through
 * `tapSlot`, which either selects a slot or swaps two slots and then checks whether every piece is
 * home. Each tile draws its piece by painting the whole scene at twice the tile size and shifting
 * it so only one quarter shows. `order`, `selected` and `solved` are keyed on `pictureIndex`, so
 * moving to the next picture resets all three. The speech helper lives as long as the screen and
 * is shut down when the screen leaves composition.
 */
package com.alvitor.kontroll

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PlayPuzzleScreen(profileId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered once so the same helper serves both the spoken instructions and the win reaction,
    // and `onDispose` can shut it down.
    val speech = remember { ToomasSpeechHelper(context) }
    var pictureIndex by remember { mutableIntStateOf(0) }
    val pictures = remember { PuzzlePicture.entries }
    // The modulo keeps the lookup inside the entry list even though `advancePicture` already wraps
    // the index.
    val picture = pictures[pictureIndex % pictures.size]
    // `order[slot]` is the piece number shown in that slot. Keying on `pictureIndex` draws a new
    // shuffle whenever the picture changes.
    var order by remember(pictureIndex) { mutableStateOf(shuffledPieces()) }
    // Holds the first tapped slot, or null when no tap is pending.
    var selected by remember(pictureIndex) { mutableStateOf<Int?>(null) }
    var solved by remember(pictureIndex) { mutableStateOf(false) }

    // The `Unit` key makes this run once on entry: it logs the screen, reads the instructions
    // aloud and releases speech on exit.
    DisposableEffect(Unit) {
        AppLog.screen("play_puzzle", "profile=$profileId")
        speech.speakLesson("Puuduta kahte tükki, et neid vahetada. Pane pilt kokku.")
        onDispose { speech.shutdown() }
    }

    // Wraps to 0 after the last picture. The keyed `remember` calls above then rebuild the board
    // state for the new picture.
    fun advancePicture() {
        pictureIndex = (pictureIndex + 1) % pictures.size
    }

    // Works as a two-tap cycle: a first tap selects, tapping the same slot again cancels, and
    // tapping another slot swaps the two. Taps are ignored once solved, so the finished board
    // stays frozen until the overlay is tapped.
    fun tapSlot(slot: Int) {
        if (solved) return
        val firstSelected = selected
        if (firstSelected == null) {
            selected = slot
            return
        }
        if (firstSelected == slot) {
            selected = null
            return
        }

        // A fresh list is assigned because the state only notifies readers when a new, unequal
        // value is set. Example: order [2,0,3,1], tap slot 0 then slot 3 → [1,0,3,2].
        val updated = order.toMutableList()
        val first = updated[firstSelected]
        updated[firstSelected] = updated[slot]
        updated[slot] = first
        order = updated
        selected = null

        // List equality is structural, so this holds exactly when each slot holds its own piece
        // number. The win is logged under the picture's enum name.
        if (order == listOf(0, 1, 2, 3)) {
            solved = true
            AppLog.learn(context, profileId, "puzzle", picture.name, "win")
            speech.speakReact("Pilt on koos! Tubli!")
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFFFFE0B2),
                        Color(0xFFFFF3E0),
                        Color(0xFFFFF8E1),
                    ),
                ),
            ),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            PlayGameTopBar(
                "Pusle",
                PictureTitles[picture],
                onBack,
            )
            Text(
                text = if (solved) "Valmis!" else "Puuduta kahte tükki",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                color = Color(0xFF5D4037),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )

            BoxWithConstraints(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(16.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Takes the smaller side so the square board always fits, with 8.dp kept free for
                // the spacer below. Example: 360×500 gives 360, and 400×300 gives 292.
                val board = minOf(maxWidth, maxHeight - 8.dp)
                Column(
                    modifier = Modifier
                        .width(board)
                        .aspectRatio(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    for (row in 0..1) {
                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            for (col in 0..1) {
                                // Slots run in reading order: row 0 holds slots 0 and 1, row 1
                                // holds slots 2 and 3. For example, row 1, col 0 is slot 2.
                                val slot = row * 2 + col
                                val piece = order[slot]
                                val isSel = selected == slot
                                // The clip below also crops the Canvas, whose scene is drawn
                                // larger than the tile. A 0.dp border leaves unselected tiles
                                // without an outline.
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .fillMaxSize()
                                        .shadow(4.dp, RoundedCornerShape(16.dp))
                                        .clip(RoundedCornerShape(16.dp))
                                        .border(
                                            width = if (isSel) 4.dp else 0.dp,
                                            color = Color(0xFFFFC107),
                                            shape = RoundedCornerShape(16.dp),
                                        )
                                        .clickable { tapSlot(slot) },
                                ) {
                                    Canvas(modifier = Modifier.fillMaxSize()) {
                                        drawPuzzlePiece(
                                            picture = picture,
                                            piece = piece,
                                            w = size.width,
                                            h = size.height,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
        }

        // Declared after the Column inside the Box, so the overlay draws on top of the board.
        // Tapping it moves to the next picture.
        if (solved) {
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color.White.copy(alpha = 0.95f))
                    .clickable { advancePicture() }
                    .padding(horizontal = 28.dp, vertical = 20.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    AnimatedToomasDog(
                        false,
                        size = 88.dp,
                        happy = true,
                    )
                    Text(
                        text = "Pilt on koos!",
                        color = Color(0xFFE65100),
                        fontSize = 24.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    Text(
                        text = "Puuduta järgmiseks pildiks",
                        modifier = Modifier.padding(top = 6.dp),
                        color = Color(0xFF546E7A),
                        fontSize = 15.sp,
                    )
                }
            }
        }
    }
}

private val PictureTitles: Map<PuzzlePicture, String> = mapOf(
    PuzzlePicture.Toomas to "Toomas",
    PuzzlePicture.House to "Maja",
    PuzzlePicture.Night to "Öö",
)

// Shuffles the four pieces, never returning the already solved order.
private fun shuffledPieces(): List<Int> {
    // Rejects the identity order, which is 1 of the 24 permutations, so the loop nearly always
    // ends after one shuffle.
    var shuffled = listOf(0, 1, 2, 3).shuffled()
    while (shuffled == listOf(0, 1, 2, 3)) {
        shuffled = listOf(0, 1, 2, 3).shuffled()
    }
    return shuffled
}

// Draws the scene at twice the tile size, shifted so only the piece's quarter is visible.
private fun DrawScope.drawPuzzlePiece(
    picture: PuzzlePicture,
    piece: Int,
    w: Float,
    h: Float,
) {
    // Even pieces are in the left column and pieces 0–1 are in the top row, matching `slot = row *
    // 2 + col`. Example: piece 3 gives ox = -w and oy = -h, which shows the bottom-right quarter.
    val ox = if (piece % 2 == 0) 0f else -w
    val oy = if (piece < 2) 0f else -h
    translate(left = ox, top = oy) {
        when (picture) {
            // Passing double width and height makes each quarter of the scene exactly one tile.
            // The tile's clip hides the other three quarters.
            PuzzlePicture.Toomas -> drawToomasScene(w * 2f, h * 2f)
            PuzzlePicture.House -> drawHouseScene(w * 2f, h * 2f)
            PuzzlePicture.Night -> drawNightScene(w * 2f, h * 2f)
        }
    }
}

/**
 * Paints sky, sun and grass first, then the head, ears, inner ears, eyes, pupils, nose and a blue
 * dot below the nose, each over the previous layer.
 */
private fun DrawScope.drawToomasScene(w: Float, h: Float) {
    drawRect(Color(0xFF81D4FA), size = Size(w, h))
    drawCircle(Color(0xFFFFF59D), radius = w * 0.18f, center = Offset(w * 0.82f, h * 0.18f))
    drawRect(Color(0xFF66BB6A), topLeft = Offset(0f, h * 0.72f), size = Size(w, h * 0.28f))

    val cx = w * 0.5f
    val cy = h * 0.54f
    // Sizing from the shorter side keeps the head round on non-square tiles. For example, w = h =
    // 600 gives headR = 168.
    val headR = minOf(w, h) * 0.28f
    drawCircle(Color(0xFFE39A4A), radius = headR, center = Offset(cx, cy))
    drawCircle(Color(0xFFE39A4A), radius = headR * 0.42f, center = Offset(cx - headR * 0.62f, cy - headR * 0.7f))
    drawCircle(Color(0xFFE39A4A), radius = headR * 0.42f, center = Offset(cx + headR * 0.62f, cy - headR * 0.7f))
    drawCircle(Color(0xFFFF9EBC), radius = headR * 0.18f, center = Offset(cx - headR * 0.62f, cy - headR * 0.7f))
    drawCircle(Color(0xFFFF9EBC), radius = headR * 0.18f, center = Offset(cx + headR * 0.62f, cy - headR * 0.7f))
    drawCircle(Color.White, radius = headR * 0.18f, center = Offset(cx - headR * 0.22f, cy - headR * 0.12f))
    drawCircle(Color.White, radius = headR * 0.18f, center = Offset(cx + headR * 0.22f, cy - headR * 0.12f))
    // The pupils sit at -0.18 and +0.26 against eye centres at ±0.22, so both are shifted
    // 0.04·headR to the right.
    drawCircle(Color(0xFF1B1464), radius = headR * 0.09f, center = Offset(cx - headR * 0.18f, cy - headR * 0.12f))
    drawCircle(Color(0xFF1B1464), radius = headR * 0.09f, center = Offset(cx + headR * 0.26f, cy - headR * 0.12f))
    drawCircle(Color(0xFF2C1810), radius = headR * 0.12f, center = Offset(cx, cy + headR * 0.16f))
    drawCircle(Color(0xFF29B6F6), radius = headR * 0.16f, center = Offset(cx, cy + headR * 0.62f))
}

/**
 * Layers are sky, sun, grass, roof, walls, door and window. The corner radii are fixed pixel
 * values and do not scale with the tile.
 */
private fun DrawScope.drawHouseScene(w: Float, h: Float) {
    drawRect(Color(0xFFBBDEFB), size = Size(w, h))
    drawCircle(Color(0xFFFFF176), radius = w * 0.14f, center = Offset(w * 0.18f, h * 0.18f))
    drawRect(Color(0xFF81C784), topLeft = Offset(0f, h * 0.7f), size = Size(w, h * 0.3f))

    val roof = Path().apply {
        // The roof's base runs from 0.18w to 0.82w at 0.46h, which is exactly the top edge of the
        // walls drawn next.
        moveTo(w * 0.18f, h * 0.46f)
        lineTo(w * 0.5f, h * 0.18f)
        lineTo(w * 0.82f, h * 0.46f)
        close()
    }
    drawPath(roof, Color(0xFFE53935))
    drawRoundRect(
        color = Color(0xFFFFCC80),
        topLeft = Offset(w * 0.26f, h * 0.46f),
        size = Size(w * 0.48f, h * 0.32f),
        cornerRadius = CornerRadius(8f, 8f),
    )
    // The door's bottom, 0.58h + 0.2h = 0.78h, lines up with the bottom of the walls (0.46h +
    // 0.32h).
    drawRoundRect(
        color = Color(0xFF6D4C41),
        topLeft = Offset(w * 0.44f, h * 0.58f),
        size = Size(w * 0.12f, h * 0.2f),
        cornerRadius = CornerRadius(4f, 4f),
    )
    drawRoundRect(
        color = Color(0xFF4FC3F7),
        topLeft = Offset(w * 0.32f, h * 0.52f),
        size = Size(w * 0.1f, h * 0.1f),
        cornerRadius = CornerRadius(3f, 3f),
    )
}

/**
 * The star radii are fixed pixel sizes, so stars stay the same size whatever the tile size, unlike
 * the moon and the rocket.
 */
private fun DrawScope.drawNightScene(w: Float, h: Float) {
    drawRect(Color(0xFF1A237E), size = Size(w, h))
    drawCircle(Color(0xFFFFF59D), radius = w * 0.12f, center = Offset(w * 0.8f, h * 0.18f))
    drawCircle(Color.White, radius = 4f, center = Offset(w * 0.18f, h * 0.16f))
    drawCircle(Color.White, radius = 3f, center = Offset(w * 0.4f, h * 0.12f))
    drawCircle(Color.White, radius = 3.5f, center = Offset(w * 0.58f, h * 0.22f))
    drawCircle(Color.White, radius = 2.5f, center = Offset(w * 0.28f, h * 0.3f))
    drawRect(Color(0xFF311B92), topLeft = Offset(0f, h * 0.72f), size = Size(w, h * 0.28f))

    // The rocket body is a triangle with its base at 0.62h. The flame below starts on that same
    // line and narrows to a point at 0.76h.
    val rocket = Path().apply {
        moveTo(w * 0.5f, h * 0.28f)
        lineTo(w * 0.62f, h * 0.62f)
        lineTo(w * 0.38f, h * 0.62f)
        close()
    }
    drawPath(rocket, Color(0xFFEEEEEE))
    drawCircle(Color(0xFF29B6F6), radius = w * 0.04f, center = Offset(w * 0.5f, h * 0.42f))
    val flame = Path().apply {
        moveTo(w * 0.44f, h * 0.62f)
        lineTo(w * 0.5f, h * 0.76f)
        lineTo(w * 0.56f, h * 0.62f)
        close()
    }
    drawPath(flame, Color(0xFFFF8A65))
}
