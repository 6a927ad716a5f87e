/*
 * Shows the media list from the view model as a grid, or as a full-screen viewer that pages
 * through it, and lets the user select items and delete them. Deletion starts in a confirmation
 * dialog that fills pendingDeleteFiles. It then goes through startDelete, which runs
 * prepareDeleteAction off the main thread and branches on the result: finish, launch a system
 * intent sender or activity, or fall back to a dialog that offers hiding from the gallery. The two
 * activity-result launchers pass the same pending list and the raw MutableState holders to
 * runConfirmDelete and runActivityDelete, so those helpers can change this screen's state
 * directly. GalleryDeleteGate.begin is called before a delete starts, and the success path and
 * both exits of the hide dialog call clear.
 */
package com.alvitor.kontroll

import android.content.res.Configuration
import android.util.Log
import android.widget.Toast
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun KidGalleryScreen(viewModel: LauncherViewModel, onBack: () -> Unit) {
    // The list is recollected on each emission, so deletions made through the view model shrink
    // the grid and the viewer on the next recomposition.
    val images by viewModel.imageFiles.collectAsState()
    // Several flags are kept as MutableState objects as well as delegated vars because the holders
    // themselves are passed to KidGalleryItem and the run*Delete helpers, which write them outside
    // this function.
    val viewingState = remember { mutableStateOf(false) }
    var viewing by viewingState
    val pageState = remember { mutableIntStateOf(0) }
    var page by pageState
    val selectingState = remember { mutableStateOf(false) }
    var selecting by selectingState
    val selectedIdsState = remember { mutableStateOf(setOf<Long>()) }
    var selectedIds by selectedIdsState
    val pendingDeleteFilesState = remember { mutableStateOf(emptyList<MediaFile>()) }
    var pendingDeleteFiles by pendingDeleteFilesState
    val deletingState = remember { mutableStateOf(false) }
    var deleting by deletingState
    var showDeleteConfirm by remember { mutableStateOf(false) }
    val showSystemDeleteDialogState = remember { mutableStateOf(false) }
    var showSystemDeleteDialog by showSystemDeleteDialogState
    var retryDeleteAfterReturn by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // Clamps page for this composition only, e.g. page 7 with 5 images gives 4; the effect below
    // writes a clamped value back into page.
    val safePage = if (images.isEmpty()) 0 else page.coerceIn(0, images.lastIndex)
    val currentImage = images.getOrNull(safePage)

    // Keyed on the list size and viewing, so it runs after a deletion changes the count or when
    // the viewer opens or closes; an empty list resets every mode, otherwise a page past the end
    // moves to the last index.
    LaunchedEffect(images.size, viewing) {
        if (images.isEmpty()) {
            viewing = false
            selecting = false
            selectedIds = emptySet()
            page = 0
        } else if (page > images.lastIndex) {
            page = images.lastIndex
        }
    }

    // Coroutines launched here are cancelled when the screen leaves composition, including a
    // delete still running on the IO dispatcher.
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Süsteemi kustutamise ekraanilt naasmisel kontrolli, kas failid on kustutatud
    val systemDeleteLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Reads pendingDeleteFiles when the result arrives, which is the batch startDelete stored
        // before launching; the result code is not checked here and is left to runActivityDelete.
        val fs = pendingDeleteFiles
        scope.launch {
            runActivityDelete(viewModel, fs, context, pendingDeleteFilesState, deletingState, showSystemDeleteDialogState)
        }
    }

    // Süsteemi kinnitusdialoogi tulemus
    val systemRequestLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
        // Same pattern for the intent-sender confirmation: the stored batch and the selection
        // holders go to runConfirmDelete, which also receives selectedIdsState and selectingState
        // so it can leave selection mode.
        val fs = pendingDeleteFiles
        scope.launch {
            runConfirmDelete(
                viewModel, fs, context, pendingDeleteFilesState, selectedIdsState, selectingState,
                deletingState, showSystemDeleteDialogState
            )
        }
    }

    // Returns early while a delete is in progress, so a double tap on the confirm button cannot
    // start two runs; deleting stays true until one of the result branches resets it.
    fun startDelete(files: List<MediaFile>) {
        if (deleting || files.isEmpty()) return
        deleting = true
        pendingDeleteFiles = files
        GalleryDeleteGate.begin()
        scope.launch {
            // Any exception from prepareDeleteAction is logged and turned into NeedHide with the
            // same files, so a failure still ends in the hide offer instead of leaving deleting
            // stuck at true.
            val result: GalleryDeleteAction = try {
                withContext(Dispatchers.IO) {
                    prepareDeleteAction(viewModel, files)
                }
            } catch (e: Exception) {
                Log.e("LapseKontroll", "gallery delete", e)
                GalleryDeleteAction.NeedHide(files)
            }

            when (result) {
                GalleryDeleteAction.Deleted, GalleryDeleteAction.HiddenFromGallery -> {
                    Toast.makeText(
                        context,
                        if (files.size > 1) "Pildid kustutatud" else "Pilt kustutatud",
                        Toast.LENGTH_SHORT
                    ).show()
                    // After success, the pending list, selection and busy flag are reset together
                    // and the gate is cleared, returning the grid to its normal mode.
                    pendingDeleteFiles = emptyList()
                    selectedIds = emptySet()
                    selecting = false
                    deleting = false
                    GalleryDeleteGate.clear()
                }
                is GalleryDeleteAction.NeedConfirmation -> {
                    // If the launch throws, the hide dialog is shown instead; pendingDeleteFiles
                    // is kept because that dialog only appears while the list is non-empty.
                    try {
                        systemRequestLauncher.launch(IntentSenderRequest.Builder(result.intentSender).build())
                    } catch (e: Exception) {
                        Log.e("LapseKontroll", "delete confirm launch", e)
                        showSystemDeleteDialog = true
                        deleting = false
                    }
                }
                is GalleryDeleteAction.NeedActivity -> {
                    try {
                        // Same fallback as above when the system activity cannot be started.
                        systemDeleteLauncher.launch(result.intent)
                    } catch (e: Exception) {
                        showSystemDeleteDialog = true
                        deleting = false
                    }
                }
                is GalleryDeleteAction.NeedHide -> {
                    // The pending list is replaced with result.files, so the hide dialog lists
                    // only the files named in the result, which may differ from the ones
                    // requested.
                    pendingDeleteFiles = result.files
                    showSystemDeleteDialog = true
                    deleting = false
                }
            }
        }
    }

    // Rakendusse naasmisel proovi ootel faile uuesti kustutada
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && retryDeleteAfterReturn) {
                retryDeleteAfterReturn = false
                val fs = pendingDeleteFiles
                if (fs.isNotEmpty()) {
                    val all = fs.count { viewModel.tryForceDelete(it) }.let { it == fs.size }
                    if (all) {
                        Toast.makeText(context, "Kustutatud", Toast.LENGTH_SHORT).show()
                        pendingDeleteFiles = emptyList()
                        showSystemDeleteDialog = false
                        deleting = false
                        GalleryDeleteGate.clear()
                    }
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Back first closes the viewer, then leaves selection mode, and leaves the screen only when
    // neither is active.
    BackHandler {
        when {
            viewing -> viewing = false
            selecting -> { selecting = false; selectedIds = emptySet() }
            else -> onBack()
        }
    }

    // delete confirm dialog
    if (showDeleteConfirm && pendingDeleteFiles.isNotEmpty()) {
        // The count picks singular or plural wording, e.g. 3 gives "Kustuta 3 pilti?".
        val count = pendingDeleteFiles.size
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirm = false
                    startDelete(pendingDeleteFiles)
                }) { Text("Kustuta") }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm = false }) { Text("Tühista") } },
            title = {
                Text(if (count == 1) "Kustuta pilt?" else "Kustuta $count pilti?")
            },
            text = {
                Text(if (count == 1) "See pilt kaob \u00e4ra." else "Valitud pildid kaovad \u00e4ra.")
            }
        )
    }

    // Ainult peida galeriis (kui kustutus ei õnnestunud)
    if (showSystemDeleteDialog && pendingDeleteFiles.isNotEmpty()) {
        // Captures the list at composition so the confirm button hides exactly the files this
        // dialog was shown for.
        val files = pendingDeleteFiles
        // Each way out of this dialog clears the pending list and the gate; only the confirm
        // button hides the ids through the view model and also leaves selection mode.
        AlertDialog(
            onDismissRequest = {
                showSystemDeleteDialog = false
                pendingDeleteFiles = emptyList()
                GalleryDeleteGate.clear()
            },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.hideImagesFromGallery(files.map { it.id })
                    Toast.makeText(context, "Peidetud galeriist", Toast.LENGTH_SHORT).show()
                    showSystemDeleteDialog = false
                    pendingDeleteFiles = emptyList()
                    selectedIds = emptySet()
                    selecting = false
                    GalleryDeleteGate.clear()
                }) { Text("Peida galeriist") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showSystemDeleteDialog = false
                    pendingDeleteFiles = emptyList()
                    GalleryDeleteGate.clear()
                }) { Text("Tühista") }
            },
            title = { Text("Kustutamine ei õnnestunud") },
            text = {
                Text(
                    "Pilti ei saanud kustutada. Saad selle galeriist peita."
                )
            }
        )
    }

    // The viewer replaces the grid, and return skips composing it; the dialogs above are composed
    // first, so they still appear over the viewer.
    if (viewing && currentImage != null) {
        GalleryViewer(
            files = images,
            page = safePage,
            isDeleting = deleting,
            onPage = { page = it },
            onClose = { viewing = false },
            onDelete = { file -> if (!deleting) { pendingDeleteFiles = listOf(file); showDeleteConfirm = true } }
        )
        return
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.White).statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Mirrors BackHandler for selection mode; there is no viewer case because this header
            // is not composed while viewing.
            IconButton(onClick = { if (selecting) { selecting = false; selectedIds = emptySet() } else onBack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.Black)
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = if (selecting) "Vali pildid" else "Galerii",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold
                )
                if (selecting) {
                    Text(
                        text = "${selectedIds.size} valitud",
                        color = Color(0xFF546E7A),
                        fontSize = 14.sp
                    )
                }
            }
            // The select toggle is hidden when there is nothing to select; leaving selection mode
            // also drops the chosen ids.
            if (images.isNotEmpty()) {
                TextButton(onClick = {
                    if (selecting) {
                        selecting = false
                        selectedIds = emptySet()
                    } else selecting = true
                }) {
                    Text(
                        if (selecting) "T\u00fchista" else "Vali",
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        if (selecting && images.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Compares counts to toggle, e.g. 4 of 4 selected clears the set, while 3 of 4
                // selects all 4 ids.
                TextButton(onClick = {
                    selectedIds = if (selectedIds.size == images.size) emptySet() else images.map { it.id }.toSet()
                }) {
                    Text(
                        if (selectedIds.size == images.size) "T\u00fchista valik" else "Vali k\u00f5ik",
                        fontWeight = FontWeight.Bold
                    )
                }
                // Filters the current list by the selected ids, so ids whose files have already
                // disappeared are dropped; nothing opens when no selected file remains.
                Surface(
                    onClick = {
                        val chosen = images.filter { selectedIds.contains(it.id) }
                        if (!deleting && chosen.isNotEmpty()) {
                            pendingDeleteFiles = chosen
                            showDeleteConfirm = true
                        }
                    },
                    enabled = selectedIds.isNotEmpty() && !deleting,
                    shape = RoundedCornerShape(16.dp),
                    color = if (selectedIds.isEmpty()) Color(0xFFEEEEEE) else Color(0xFFEF5350)
                ) {
                    Text(
                        "Kustuta",
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                        color = if (selectedIds.isEmpty()) Color(0xFF9E9E9E) else Color.White,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
            }
        }

        if (images.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Pilte ega videoid ei leitud.")
            }
        } else {
            val config = LocalConfiguration.current
            val isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE
            // Uses 5 columns in landscape and 3 in portrait; the value is read from the
            // configuration on each recomposition.
            val columns = if (isLandscape) 5 else 3
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier = Modifier.fillMaxSize()
            ) {
                // The key joins media type and id, so an image and a video sharing an id get
                // distinct keys and items keep their identity when earlier items are removed.
                itemsIndexed(
                    items = images,
                    key = { _, item -> "${item.mediaType}-${item.id}" }
                ) { index, _ ->
                    KidGalleryItem(images, selectedIdsState, selectingState, pageState, viewingState).Content(this, index)
                }
            }
        }
    }
}

/**
 * Full-screen pager that owns no page state: the caller passes page and receives changes through
 * onPage, and it draws nothing if page is out of range.
 */
@Composable
private fun GalleryViewer(
    files: List<MediaFile>,
    page: Int,
    isDeleting: Boolean,
    onPage: (Int) -> Unit,
    onClose: () -> Unit,
    onDelete: (MediaFile) -> Unit
) {
    val current = files.getOrNull(page) ?: return
    // Clamped to 0 so an empty list does not yield -1; in that case current is already null and
    // the function has returned.
    val last = files.lastIndex.coerceAtLeast(0)
    val pageUri = current.uri
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black)
            .pointerInput(files.size, page) {
                var swipe = 0f
                detectHorizontalDragGestures(onDragEnd = {
                    if (swipe > 80f && page > 0) onPage(page - 1)
                    else if (swipe < -80f && page < last) onPage(page + 1)
                    swipe = 0f
                }, onHorizontalDrag = { _, d -> swipe += d })
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Keying by URI makes a new VideoView or image on each page change, since an AndroidView
        // factory runs only once per key and would otherwise keep the old video.
        key(pageUri.toString()) {
            if (current.mediaType == MediaType.VIDEO) {
                AndroidView(
                    factory = { ctx ->
                        VideoView(ctx).apply {
                            setVideoURI(pageUri)
                            // The video restarts automatically when it ends; returning true from
                            // the error listener marks errors as handled, so VideoView shows no
                            // error dialog of its own.
                            setOnPreparedListener { mp -> mp.isLooping = true; start() }
                            setOnErrorListener { _, _, _ -> true }
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                AsyncImage(model = pageUri, contentDescription = null,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
        }
        if (files.size > 1) {
            // Invisible tap zones over the middle 75% of the height, with weights 1, 0.35 and 1,
            // give about 43% of the width to go back, a 15% dead strip in the middle, and 43% to
            // go forward, with no ripple.
            Row(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.75f).align(Alignment.Center)) {
                val prevInteraction = remember { MutableInteractionSource() }
                val nextInteraction = remember { MutableInteractionSource() }
                Box(modifier = Modifier.weight(1f).fillMaxHeight()
                    .clickable(interactionSource = prevInteraction, indication = null) {
                        if (page > 0) onPage(page - 1)
                    })
                Box(modifier = Modifier.weight(0.35f).fillMaxHeight())
                Box(modifier = Modifier.weight(1f).fillMaxHeight()
                    .clickable(interactionSource = nextInteraction, indication = null) {
                        if (page < last) onPage(page + 1)
                    })
            }
        }
        // zIndex places the top controls above the tap zones, so taps on the close and delete
        // buttons reach the buttons instead of turning the page.
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp).align(Alignment.TopCenter).zIndex(2f),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onClose, modifier = Modifier.background(Color.Black.copy(alpha = 0.5f), CircleShape)) {
                Icon(Icons.Default.Close, contentDescription = null, tint = Color.White)
            }
            // Shows the page as 1-based against the total, e.g. index 0 of 5 reads "1 / 5".
            Text("${page + 1} / ${files.size}", color = Color.White, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium)
            // The button is disabled while a delete runs, and the click also checks the flag, so
            // the current file cannot be queued twice.
            IconButton(onClick = { if (!isDeleting) onDelete(current) },
                modifier = Modifier.background(Color.Black.copy(alpha = 0.5f), CircleShape),
                enabled = !isDeleting) {
                Icon(Icons.Default.Delete, contentDescription = null, tint = Color.White)
            }
        }
        if (files.size > 1) {
            Row(
                modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter).zIndex(2f)
                    .background(Color.Black.copy(alpha = 0.55f))
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The bottom bar buttons are disabled at either end, matching the bounds checks
                // used by the swipe and tap zones.
                TextButton(onClick = { if (page > 0) onPage(page - 1) }, enabled = page > 0) {
                    Text("Eelmine", color = Color.White, fontWeight = FontWeight.Bold)
                }
                Text("Libista v\u00f5i vajuta", color = Color.White.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelSmall)
                TextButton(onClick = { if (page < last) onPage(page + 1) }, enabled = page < last) {
                    Text("Järgmine", color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
