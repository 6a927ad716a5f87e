/*
 * Runs a swipe-driven maze game in which the player drags a finger to step a character one grid
 * cell at a time from the level's start cell to its goal, drawn on a Canvas. Composable state
 * holds the level index, the character's column and row, a won flag and running drag totals. The
 * drag handler calls tryMove, which moves the character unless the target is a wall and, on
 * reaching the goal, sets won, logs the win and speaks a reaction. Clicking the won overlay
 * advances levelIdx, and because position and won are remembered against levelIdx, they start over
 * on the new level.
 */
package com.alvitor.kontroll

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

/**
 * Each string is one maze row, and rows are indexed by column then row through MazeLevel. Every
 * grid here is ringed by '#' on all four sides, with one 'S' and one 'G' inside.
 */
private val MAZES = listOf(
    MazeLevel("Koju!", listOf(
        "#######", "#S....#", "#.###.#", "#.....#", "#.#.#.#", "#...G.#", "#######",
    )),
    MazeLevel("Läbi aia", listOf(
        "#########", "#S#...#.#", "#.#.#...#", "#...#.#.#", "###.#.#.#",
        "#.....#G#", "#########",
    )),
    MazeLevel("Looklev tee", listOf(
        "#########", "#S......#", "#####.#.#", "#.....#.#", "#.#####.#",
        "#.......#", "###.#.###", "#G......#", "#########",
    )),
    MazeLevel("Salakäik", listOf(
        "###########", "#S#.......#", "#.#.#####.#", "#.#.#...#.#", "#...#.#.#.#",
        "#####.#.#.#", "#.....#...#", "#.#######.#", "#........G#", "###########",
    )),
    MazeLevel("Toomase maja", listOf(
        "###########", "#S....#...#", "###.#.#.#.#", "#...#...#.#", "#.#####.#.#",
        "#.#.....#.#", "#.#.#####.#", "#.#.......#", "#.#######.#", "#........G#", "###########",
    )),
)

@Composable
fun PlayMazeScreen(profileId: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // The helper is created once per composition of this screen and released in the
    // DisposableEffect below.
    val speech = remember { ToomasSpeechHelper(ctx) }
    var levelIdx by remember { mutableIntStateOf(0) }
    // The modulo keeps the index inside the list even though the overlay click already wraps it.
    val level = MAZES[levelIdx % MAZES.size]
    // Keying on levelIdx makes a level change discard the old position and start again at the new
    // level's start cell; won is reset the same way.
    var pc by remember(levelIdx) { mutableIntStateOf(level.start().first) }
    var pr by remember(levelIdx) { mutableIntStateOf(level.start().second) }
    var won by remember(levelIdx) { mutableStateOf(false) }
    // These totals build up across onDrag callbacks and go back to zero after each move or when
    // the gesture ends or is cancelled.
    var dragX by remember { mutableFloatStateOf(0f) }
    var dragY by remember { mutableFloatStateOf(0f) }

    // Moves by one column (dc) or one row (dr). Nothing changes after a win, or when level.wall
    // reports the target cell.
    fun tryMove(dc: Int, dr: Int) {
        if (won) return
        val nc = pc + dc
        val nr = pr + dr
        if (level.wall(nc, nr)) return
        pc = nc
        pr = nr
        val g = level.goal()
        // The goal is checked only after a successful move, so the win is recorded once, on the
        // step that lands on it.
        if (pc == g.first && pr == g.second) {
            won = true
            AppLog.learn(ctx, profileId, "maze", (levelIdx + 1).toString(), "win")
            // The last level gets the closing message. Other levels invite the next maze.
            speech.speakReact(
                if (levelIdx >= MAZES.lastIndex) "Kõik teed leitud! Tubli!"
                else "Kohal! Järgmine labürint!",
            )
        }
    }

    // Keyed on Unit, so logging and the spoken instruction happen once when the screen enters
    // composition. Speech shuts down when it leaves.
    DisposableEffect(Unit) {
        AppLog.screen("play_maze", "profile=$profileId")
        speech.speakLesson("Tõmba sõrmega. Vii Toomas koju!")
        onDispose { speech.shutdown() }
    }

    Box(
        Modifier.fillMaxSize().background(
            Brush.verticalGradient(listOf(Color(0xFF81C784), Color(0xFFC8E6C9), Color(0xFFFFF8E1))),
        ),
    ) {
        PlayGameTopBar(
            "Labürint ${levelIdx + 1}/${MAZES.size}",
            level.title,
            onBack,
        )

        Box(
            Modifier
                .fillMaxSize()
                .padding(start = 12.dp, top = 72.dp, end = 12.dp, bottom = 16.dp)
                .pointerInput(levelIdx, won) {
                    // Keying on levelIdx and won restarts gesture detection, so the handler uses
                    // the current level rather than the one captured when it started. Because the
                    // totals reset after every move, one long drag can take several steps. With a
                    // 56 px threshold, about 120 px of steady rightward drag gives two moves.
                    detectDragGestures(
                        onDragEnd = { dragX = 0f; dragY = 0f },
                        onDragCancel = { dragX = 0f; dragY = 0f },
                        onDrag = { change, drag ->
                            change.consume()
                            if (won) return@detectDragGestures
                            dragX += drag.x
                            dragY += drag.y
                            // A swipe moves one cell once it exceeds 7% of the smaller side
                            val th = minOf(size.width, size.height) * 0.07f
                            when {
                                // Horizontal wins ties. dragX 60, dragY 60 against a threshold of
                                // 56 moves right.
                                dragX > th && abs(dragX) >= abs(dragY) -> {
                                    tryMove(1, 0); dragX = 0f; dragY = 0f
                                }
                                dragX < -th && abs(dragX) >= abs(dragY) -> {
                                    tryMove(-1, 0); dragX = 0f; dragY = 0f
                                }
                                // This is reached only when neither horizontal test passed. If
                                // dragY passes the threshold, it is also larger than dragX in
                                // size, or dragX would have matched first.
                                dragY > th -> {
                                    tryMove(0, 1); dragX = 0f; dragY = 0f
                                }
                                dragY < -th -> {
                                    tryMove(0, -1); dragX = 0f; dragY = 0f
                                }
                            }
                        },
                    )
                },
        ) {
            Canvas(Modifier.fillMaxSize()) {
                // Square cells are sized to fit the tighter axis, and the grid is centred. On a
                // 700×900 canvas with a 7×7 maze, cell = min(100, 128.6) = 100, ox = 0 and oy =
                // (900 − 700) / 2 = 100.
                val cell = minOf(size.width / level.w, size.height / level.h)
                val ox = (size.width - cell * level.w) / 2f
                val oy = (size.height - cell * level.h) / 2f
                for (r in 0 until level.h) {
                    for (c in 0 until level.w) {
                        val x = ox + c * cell
                        val y = oy + r * cell
                        if (level.wall(c, r)) {
                            // Walls are inset 2 px on each side and floors 3 px, which leaves a
                            // visible gap between neighbouring cells.
                            drawRoundRect(
                                Color(0xFF2E7D32),
                                topLeft = Offset(x + 2f, y + 2f),
                                size = Size(cell - 4f, cell - 4f),
                                cornerRadius = CornerRadius(cell * 0.18f),
                            )
                        } else {
                            drawRoundRect(
                                Color(0xFFE8F5E9),
                                topLeft = Offset(x + 3f, y + 3f),
                                size = Size(cell - 6f, cell - 6f),
                                cornerRadius = CornerRadius(cell * 0.2f),
                            )
                        }
                    }
                }
                // The goal is drawn as a house: a triangular roof above the cell centre and a
                // rounded body below it, both scaled by cell.
                val goal = level.goal()
                val gx = ox + goal.first * cell + cell / 2f
                val gy = oy + goal.second * cell + cell / 2f
                val house = Path().apply {
                    moveTo(gx, gy - cell * 0.32f)
                    lineTo(gx + cell * 0.28f, gy - cell * 0.04f)
                    lineTo(gx - cell * 0.28f, gy - cell * 0.04f)
                    close()
                }
                drawPath(house, Color(0xFFE53935))
                drawRoundRect(
                    Color(0xFFFFCC80),
                    topLeft = Offset(gx - cell * 0.18f, gy - cell * 0.04f),
                    size = Size(cell * 0.36f, cell * 0.28f),
                    cornerRadius = CornerRadius(4f),
                )
                // The character is drawn after the grid and the house, so it stays on top even
                // when it stands on the goal cell.
                val px = ox + pc * cell + cell / 2f
                val py = oy + pr * cell + cell / 2f
                drawCircle(Color(0xFFE39A4A), cell * 0.28f, Offset(px, py))
                drawCircle(Color.White, cell * 0.08f, Offset(px - cell * 0.08f, py - cell * 0.04f))
                drawCircle(Color.White, cell * 0.08f, Offset(px + cell * 0.08f, py - cell * 0.04f))
                drawCircle(Color(0xFF1B1464), cell * 0.04f, Offset(px - cell * 0.06f, py - cell * 0.04f))
                drawCircle(Color(0xFF1B1464), cell * 0.04f, Offset(px + cell * 0.1f, py - cell * 0.04f))
                drawCircle(Color(0xFF2C1810), cell * 0.05f, Offset(px, py + cell * 0.06f))
            }
        }

        if (won) {
            Box(
                Modifier
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color.White.copy(alpha = 0.95f))
                    .clickable {
                        // After the last maze, the click wraps back to the first. This index
                        // change resets pc, pr and won through their remember keys.
                        levelIdx = if (levelIdx >= MAZES.lastIndex) 0 else levelIdx + 1
                    }
                    .padding(horizontal = 28.dp, vertical = 20.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    AnimatedToomasDog(false, size = 88.dp, happy = true)
                    Text(
                        if (levelIdx >= MAZES.lastIndex) "Kõik teed tehtud!" else "Leidsid tee!",
                        fontSize = 24.sp,
                        fontWeight = FontWeight.ExtraBold,
                        color = Color(0xFF1B5E20),
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        "Puuduta järgmiseks",
                        fontSize = 15.sp,
                        color = Color(0xFF546E7A),
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
            }
        }
    }
}
