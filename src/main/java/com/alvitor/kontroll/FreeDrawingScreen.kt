/*
 * Builds the free-drawing screen: three sideways-scrolling control rows sit above a board that
 * shows a DrawingBoard bitmap and turns touches into strokes, stamps or fills. The buttons write
 * remembered Compose state, and the pointer handler reads that state at each touch, so a new
 * choice applies without restarting the gesture loop. Any bitmap change increments revision, which
 * drawBehind reads to repaint. Committed changes also go through board.bump with revision and
 * canUndo.
 */
package com.alvitor.kontroll

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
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
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Toomas says one of these, chosen at random, when a picture is saved. */
private val SavePraiseLines = listOf(
    "Super pilt! Salvestasin!",
    "Vau, kui ilus! Galeriis!",
    "Tubli kunstnik!",
    "Hurraa! See on geniaalne!",
    "Vinge joonistus — salvestatud!",
)

/** Saves [bitmap] as a PNG among the child's "My drawings"; false when it could not be written. */
fun saveDrawingBitmap(context: Context, bitmap: Bitmap, guide: GuideTemplate, profileId: String): Boolean {
    // savePng gives null when no file was written. That null is the only failure signal here: it
    // is logged as ok=false and returned as false.
    val file = DrawingGalleryStore.savePng(context, profileId, bitmap)
    AppLog.event("free_draw_save", "profile=$profileId guide=${guide.name} ok=${file != null}")
    return file != null
}

/**
 * Free drawing: the board with brush, rainbow, eraser, stamps and fill, the brush colours, widths
 * and paper colours, undo, a new page and saving to "My drawings". Toomas names the colours and
 * praises a saved picture.
 */
@Composable
fun FreeDrawingScreen(profileId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // Board, speech helper and sound player are created once per screen visit. pointerInput is
    // keyed on board, so the gesture loop keeps running across recompositions.
    val board = remember { DrawingBoard() }
    val speech = remember { ToomasSpeechHelper(context) }
    val sfx = remember { DrawSfx(context) }
    // revision carries no meaning of its own. Strokes increment it and drawBehind reads it, which
    // is how a change inside the bitmap, invisible to Compose, triggers a redraw.
    val revision = remember { mutableIntStateOf(0) }
    val canUndo = remember { mutableStateOf(false) }
    // Both palettes start on their first entry. Each entry pairs a colour with a name, and that
    // name becomes the swatch's accessibility label.
    val color = remember { mutableStateOf(DrawPalette.first().first) }
    val paperColor = remember { mutableStateOf(PaperPalette.first().first) }
    val rainbow = remember { mutableStateOf(false) }
    // Rainbow is a mode of DrawTool.Brush, not a separate tool. strokeTo checks rainbow only after
    // Eraser, and pickTool turns it off for every tool except the rainbow button.
    val tool = remember { mutableStateOf(DrawTool.Brush) }
    val toomasLine = remember { mutableStateOf<String?>(null) }
    val template = remember { mutableStateOf(GuideTemplate.None) }
    // The pointerInput lambda captures these delegated locals as their State. Each read inside a
    // gesture therefore sees the current width or stamp.
    var width by remember { mutableStateOf(BrushWidth.Medium) }
    var stamp by remember { mutableStateOf(StampKind.Car) }
    var speaking by remember { mutableStateOf(false) }
    var happy by remember { mutableStateOf(false) }
    // These are callable objects, remembered once and invoked like functions from the swatches.
    // Each holds the states it changes. pickPaper also gets the board, revision and canUndo that
    // board edits use.
    val pickColor = remember { ToolColorPicked(speech, color, rainbow, tool, toomasLine) }
    val pickPaper = remember { PaperColorPicked(board, speech, paperColor, revision, canUndo, toomasLine) }
    fun say(line: String) {
        toomasLine.value = line
        speech.speakReact(line)
    }
    // Every tool choice also sets rainbow, so picking Eraser, Fill or Stamp always leaves rainbow
    // off.
    fun pickTool(t: DrawTool, rainbowOn: Boolean, line: String) {
        tool.value = t
        rainbow.value = rainbowOn
        say(line)
    }

    // The effect is keyed on the remembered speech helper, so it runs once per visit. The returned
    // SpeechSfxDisposable receives both speech and sfx for when the screen leaves.
    DisposableEffect(speech) {
        AppLog.screen("free_draw", "profile=$profileId")
        // Speech ending also clears the happy pose that saving set.
        speech.onSpeakingChanged = { on ->
            speaking = on
            if (!on) happy = false
        }
        SpeechSfxDisposable(speech, sfx)
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(LearningColors.lessonBgTop)
            .statusBarsPadding()
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Surface(onClick = onBack, shape = RoundedCornerShape(14.dp), color = Color.White.copy(alpha = 0.92f), shadowElevation = 2.dp) {
                Text("← Tagasi", Modifier.padding(horizontal = 14.dp, vertical = 10.dp), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            AnimatedToomasDog(isSpeaking = speaking, modifier = Modifier.padding(horizontal = 8.dp), size = 52.dp, happy = happy)
            Column(Modifier.weight(1f)) {
                Text("Joonista!", color = LearningColors.ink, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                Text(toomasLine.value ?: "Vali värv ja joonista.", color = LearningColors.inkSoft, fontSize = 14.sp, maxLines = 1)
            }
        }
        ToolRow {
            val brush = tool.value == DrawTool.Brush
            ToolButton("🖌️ Pintsel", brush && !rainbow.value) { pickTool(DrawTool.Brush, false, "Pintsel!") }
            ToolButton("🌈 Vikerkaar", brush && rainbow.value) { pickTool(DrawTool.Brush, true, "Vikerkaar!") }
            ToolButton("🧽 Kustukumm", tool.value == DrawTool.Eraser) { pickTool(DrawTool.Eraser, false, "Kustuta!") }
            ToolButton("🪣 Täida", tool.value == DrawTool.Fill) { pickTool(DrawTool.Fill, false, "Täida!") }
            ToolButton("${stamp.emoji()} Templid", tool.value == DrawTool.Stamp) { pickTool(DrawTool.Stamp, false, stamp.toomasLine()) }
            // Undo is disabled while canUndo is false. bump runs whether or not undo succeeded, so
            // the state is refreshed either way. Toomas speaks only when undo returns true.
            ToolButton("↩️ Võta tagasi", false, enabled = canUndo.value) {
                if (board.undo()) say("Võtsin tagasi!")
                board.bump(revision, canUndo)
            }
            // Clearing is followed by bump, which gets revision and canUndo, so the empty page is
            // drawn again.
            ToolButton("📄 Uus leht", false) {
                board.clear()
                board.bump(revision, canUndo)
                say("Uus leht!")
            }
            // A null bitmap and a failed save both lead to the retry line. Only a save that
            // returns true plays the celebration, sets the happy pose and speaks a random praise
            // line.
            ToolButton("💾 Salvesta", false) {
                val bmp = board.bitmap
                if (bmp != null && saveDrawingResult(context, bmp, profileId, template)) {
                    sfx.saveCelebrate()
                    happy = true
                    say(SavePraiseLines.random())
                } else {
                    say("Proovi uuesti!")
                }
            }
        }
        // Width swatches are drawn in the current brush colour, so their dots preview the colour
        // as well as the thickness.
        ToolRow {
            DrawPalette.forEach { (c, name) -> Swatch(name, c, !rainbow.value && color.value == c) { pickColor(c) } }
            BrushWidth.entries.forEach { w ->
                Swatch(w.labelEt, color.value, width == w, dotDp = w.previewDp) {
                    width = w
                    say("${w.labelEt} joon!")
                }
            }
        }
        ToolRow {
            if (tool.value == DrawTool.Stamp) {
                StampKind.entries.forEach { k ->
                    ToolButton(k.emoji(), stamp == k) {
                        stamp = k
                        say(k.toomasLine())
                    }
                }
            } else {
                PaperPalette.forEach { (c, name) -> Swatch(name, c, paperColor.value == c) { pickPaper(c) } }
            }
        }
        // The board box sends its pixel size to ensureSize and its touches to the pointer handler.
        // drawBehind paints the bitmap. bump runs only when ensureSize reports true.
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .border(3.dp, LearningColors.honey, RoundedCornerShape(18.dp))
                .semantics { contentDescription = "Joonistusleht" }
                .onSizeChanged { if (board.ensureSize(it.width, it.height)) board.bump(revision, canUndo) }
                .pointerInput(board) {
                    // last and dist sit outside awaitEachGesture, so they outlive single gestures.
                    // onDragStart resets both, so a new stroke never joins the previous one.
                    var last: Offset? = null
                    // dist goes into drawRainbowStroke and comes back from it. Each segment of one
                    // rainbow stroke therefore continues from the value the previous segment left.
                    var dist = 0f
                    // Draws a segment from last to p in board coordinates. The first point of each
                    // drag is drawn with last null. The eraser paints in the board's paper colour
                    // rather than clearing pixels.
                    fun strokeTo(p: Offset) {
                        val to = board.mapViewToBoard(p)
                        // The brush width is converted from dp with this screen's density.
                        // scaleViewPx then brings it into board pixels to match the mapped point.
                        val w = board.scaleViewPx(width.widthDp.dp.toPx())
                        when {
                            // Branch order sets priority: Eraser beats rainbow, and rainbow beats
                            // the chosen colour.
                            tool.value == DrawTool.Eraser -> board.drawStroke(last, to, board.paperColor, w)
                            rainbow.value -> dist = board.drawRainbowStroke(last, to, dist, w)
                            else -> board.drawStroke(last, to, color.value.toArgb(), w)
                        }
                        last = to
                        revision.intValue++
                    }
                    awaitEachGesture {
                        // The tool in force at the touch decides; the Main pass below sees this same down.
                        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                        // Stamp and Fill act once per tap. Brush, rainbow and Eraser draw along a
                        // drag.
                        if (tool.value == DrawTool.Stamp || tool.value == DrawTool.Fill) {
                            // Stamp pushes an undo state and bumps even when board.stamp returns
                            // false. Fill plays its sound and speaks only when floodFill returns a
                            // count above zero.
                            awaitDrawingTap { p ->
                                val at = board.mapViewToBoard(p)
                                if (tool.value == DrawTool.Stamp) {
                                    board.pushUndo()
                                    if (board.stamp(stamp, at.x, at.y, board.scaleViewPx(56.dp.toPx()))) sfx.stamp()
                                } else if (board.floodFill(at.x, at.y, color.value.toArgb()) > 0) {
                                    sfx.fill()
                                    say("Värvisid ära!")
                                }
                                board.bump(revision, canUndo)
                            }
                        } else {
                            // One undo state is pushed per drag, before its first point. Later
                            // points only increment revision, and bump runs once at drag end.
                            awaitDrawingDrag(
                                onDragStart = { p ->
                                    board.pushUndo()
                                    sfx.scribble()
                                    last = null
                                    dist = 0f
                                    strokeTo(p)
                                },
                                onDrag = { p -> strokeTo(p) },
                                onDragEnd = { board.bump(revision, canUndo) },
                            )
                        }
                    }
                }
                .drawBehind {
                    // Read so that every change to the bitmap redraws it.
                    revision.intValue
                    val bmp = board.bitmap ?: return@drawBehind
                    // dstSize is the box size, so the bitmap is stretched to fill the box whatever
                    // its own pixel size.
                    drawImage(bmp.asImageBitmap(), dstSize = IntSize(size.width.toInt(), size.height.toInt()))
                },
        )
    }
}

@Composable
private fun ToolRow(content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * A selected button gets a honey fill and an orange border. A disabled button ignores taps through
 * Surface's enabled flag and shows its label in lockSoft.
 */
@Composable
private fun ToolButton(label: String, selected: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        color = if (selected) LearningColors.honey else Color.White.copy(alpha = 0.92f),
        border = if (selected) BorderStroke(2.dp, LearningColors.accentOrange) else null,
    ) {
        Text(
            label,
            Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            color = if (enabled) LearningColors.ink else LearningColors.lockSoft,
        )
    }
}

/** A round swatch named [name]: filled with [fill], or for a brush width a [fill] dot of [dotDp] on white. */
@Composable
private fun Swatch(name: String, fill: Color, selected: Boolean, dotDp: Float? = null, onClick: () -> Unit) {
    // Selection shows only in the border: 3 dp in ink, against a faint 1 dp otherwise. The
    // semantics name lets a screen reader announce the colour or width.
    Box(
        Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(if (dotDp == null) fill else Color.White)
            .border(if (selected) 3.dp else 1.dp, if (selected) LearningColors.ink else Color.Black.copy(alpha = 0.2f), CircleShape)
            .clickable(onClick = onClick)
            .semantics { contentDescription = name },
        contentAlignment = Alignment.Center,
    ) {
        if (dotDp != null) Box(Modifier.size(dotDp.dp).clip(CircleShape).background(fill))
    }
}
