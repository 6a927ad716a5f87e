/*
 * Shows one profile's saved drawings as a grid, a single enlarged picture, or an empty-state hint,
 * with a delete confirmation dialog on top. Three state values steer the screen: `drawings` is
 * re-read from `DrawingGalleryStore` whenever `refreshCounter` or `profileId` changes, `viewing`
 * switches the body from the grid to one picture, and `deleteTarget` opens the dialog. One
 * `ToomasSpeechHelper` lives for the whole screen. Its speaking callback drives the dog's mouth
 * and mood, and it is shut down when the screen leaves composition. Opening a picture picks a
 * random praise line, shows it under the title and speaks it.
 */
package com.alvitor.kontroll

import android.content.res.Configuration
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.random.Random

/**
 * Opening any picture speaks one of these lines. The index comes from `Random.nextInt(size)`, so
 * it always falls in 0..7 while the list keeps its eight entries.
 */
private val GalleryPraiseLines = listOf(
    "Ilus pilt!",
    "Tubli töö!",
    "Vau, kui ilus!",
    "Super joonistus!",
    "See on geniaalne!",
    "Tubli kunstnik!",
    "Hurraa! Nii tore pilt!",
    "Vinge töö!"
)

@Composable
fun MyDrawingsScreen(
    profileId: String,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    // `remember` keeps a single helper across recompositions, so the callback wiring and the later
    // `shutdown` act on the same instance.
    val speechHelper = remember { ToomasSpeechHelper(context) }
    var isSpeaking by remember { mutableStateOf(false) }
    var isHappy by remember { mutableStateOf(false) }
    // Subtitle under the header; it starts as the screen title and is replaced by praise or the
    // delete confirmation text.
    var toomasSpeech by remember { mutableStateOf("Minu pildid") }
    var refreshCounter by remember { mutableIntStateOf(0) }
    // Re-read the gallery whenever a drawing is deleted.
    val drawings = remember(refreshCounter, profileId) {
        // `profileId` is also a key, so switching to another profile on the same screen reloads
        // that profile's list rather than showing the old one.
        DrawingGalleryStore.list(context, profileId)
    }
    // A non-null entry replaces the grid with the single-picture view; the back button clears it
    // before it ever calls `onBack`.
    var viewing by remember { mutableStateOf<DrawingGalleryStore.DrawingEntry?>(null) }
    // A non-null entry shows the confirmation dialog; it is set only from the delete button in the
    // single-picture view.
    var deleteTarget by remember { mutableStateOf<DrawingGalleryStore.DrawingEntry?>(null) }

    // The key is the remembered helper, which never changes, so this runs once per visit; the
    // logged count is the list size at first composition, not after later deletions.
    DisposableEffect(speechHelper) {
        AppLog.screen("my_drawings", "profile=$profileId count=${drawings.size}")
        speechHelper.onSpeakingChanged = { speaking ->
            isSpeaking = speaking
            if (!speaking) isHappy = false
        }
        onDispose { speechHelper.shutdown() }
    }

    // Keyed on the file path, so closing a picture (key becomes null, early return) and reopening
    // the same one runs the effect again. For example, open A and a praise line is spoken; press
    // back and nothing is spoken; open A again and a new random line is spoken.
    LaunchedEffect(viewing?.file?.absolutePath) {
        val entry = viewing ?: return@LaunchedEffect
        val praise = GalleryPraiseLines[Random.nextInt(GalleryPraiseLines.size)]
        // `isHappy` is reset to false by the speaking callback once speech ends, so the happy look
        // lasts only while the praise is spoken.
        isHappy = true
        toomasSpeech = praise
        speechHelper.speakLocal(praise)
        AppLog.event("my_drawings_view", entry.file.name)
    }

    if (deleteTarget != null) {
        // Copying into a local gives the button lambda a non-null value, even though
        // `deleteTarget` is cleared inside that same lambda.
        val target = deleteTarget!!
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = { Text("Kustutan selle pildi?") },
            text = { Text("Kui ükskõik milline pilt. Be careful!") },
            confirmButton = {
                TextButton(
                    onClick = {
                        DrawingGalleryStore.delete(target)
                        if (viewing?.file == target.file) {
                            // Deleting the picture that is open closes the viewer, so the screen
                            // does not keep showing a removed file. The counter bump after it
                            // re-runs `list`, so the grid drops the entry.
                            viewing = null
                        }
                        deleteTarget = null
                        refreshCounter++
                        toomasSpeech = "Kustutatud!"
                        speechHelper.speakLocal("Kustutatud!")
                    }
                ) { Text("Jah, kustuta") }
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget = null }) { Text("Ei") }
            }
        )
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFFFFF3E0), Color(0xFFE8F5E9))
                )
            )
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 12.dp, vertical = 6.dp)
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Back works in two levels: from a single picture it returns to the grid, and only
                // from the grid does it leave the screen.
                Surface(
                    onClick = {
                        if (viewing != null) {
                            viewing = null
                        } else {
                            onBack()
                        }
                    },
                    shape = RoundedCornerShape(14.dp),
                    color = Color.White.copy(alpha = 0.92f),
                    shadowElevation = 2.dp
                ) {
                    Text(
                        "← Tagasi",
                        Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // The dog is a little smaller in landscape, where vertical space is tighter.
                AnimatedToomasDog(
                    isSpeaking = isSpeaking,
                    modifier = Modifier.padding(horizontal = 8.dp),
                    size = if (isLandscape) 52.dp else 56.dp,
                    happy = isHappy
                )
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        "Minu pildid",
                        color = LearningColors.ink,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    // A single line keeps the header height fixed whatever text is shown.
                    Text(
                        toomasSpeech,
                        color = LearningColors.inkSoft,
                        fontSize = 14.sp,
                        maxLines = 1
                    )
                }
            }
            Spacer(Modifier.height(10.dp))

            // The viewer takes precedence over the empty check, so an open picture stays shown
            // even if the list is reloaded in the meantime.
            if (viewing != null) {
                val entry = viewing!!
                // Decoding is cached per path, so recompositions (for example while speech toggles
                // `isSpeaking`) do not read the file again. `decodeFile` gives null for an
                // unreadable or missing file.
                val bmp = remember(entry.file.absolutePath) {
                    BitmapFactory.decodeFile(entry.file.absolutePath)
                }
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .shadow(8.dp, RoundedCornerShape(22.dp))
                        .clip(RoundedCornerShape(22.dp))
                        .background(Color.White)
                        .border(3.dp, Color(0xFFFFE082), RoundedCornerShape(22.dp))
                ) {
                    // On a null bitmap only the frame and the delete button are drawn.
                    bmp?.let { b ->
                        Image(
                            bitmap = b.asImageBitmap(),
                            contentDescription = "Minu joonistus",
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(8.dp),
                            contentScale = ContentScale.Fit
                        )
                    }
                    // `viewing` is non-null here because this button exists only inside the viewer
                    // branch.
                    Surface(
                        onClick = { deleteTarget = viewing },
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(10.dp),
                        shape = RoundedCornerShape(14.dp),
                        color = Color(0xFFFFEBEE)
                    ) {
                        Text(
                            "Kustuta",
                            Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                            fontWeight = FontWeight.Bold,
                            color = Color(0xFFC62828)
                        )
                    }
                }
            } else if (drawings.isEmpty()) {
                // Shown only when no picture is open and the profile has no saved drawings.
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("🎨", fontSize = 56.sp)
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Siia tulevad sinu pildid!",
                            color = LearningColors.ink,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                        Text(
                            "Joonista ja vajuta salvestamist.",
                            color = LearningColors.inkSoft,
                            fontSize = 15.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(top = 6.dp)
                        )
                    }
                }
            } else {
                // Four columns in landscape and two in portrait; with spacing of 12 dp, each cell
                // takes an equal share of the remaining width.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(if (isLandscape) 4 else 2),
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentPadding = PaddingValues(bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Keying items by path ties each cell's remembered bitmap to its file, so
                    // after a deletion shifts positions the remaining cells keep the right images.
                    items(
                        drawings,
                        key = { it.file.absolutePath }
                    ) { entry ->
                        val bmp = remember(entry.file.absolutePath) {
                            // Each cell decodes the full file at its original size with no
                            // downsampling, once per path while the cell stays in composition.
                            BitmapFactory.decodeFile(entry.file.absolutePath)
                        }
                        // Tapping a cell opens it in the viewer, which also triggers the praise
                        // effect keyed on its path.
                        Surface(
                            onClick = { viewing = entry },
                            shape = RoundedCornerShape(18.dp),
                            shadowElevation = 4.dp,
                            color = Color.White,
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(3f / 4f)
                                .border(
                                    3.dp,
                                    Color(0xFFFFF8E1),
                                    RoundedCornerShape(18.dp)
                                )
                        ) {
                            // If decoding failed, the card stays blank but can still be tapped and
                            // opened.
                            bmp?.let { b ->
                                Image(
                                    bitmap = b.asImageBitmap(),
                                    contentDescription = "Joonistus",
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .padding(6.dp),
                                    contentScale = ContentScale.Fit
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
