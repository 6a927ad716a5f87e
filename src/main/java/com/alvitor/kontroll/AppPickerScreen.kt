/*
 * A full screen where the parent sets which installed apps the current child's profile shows. The
 * installed list and the current profile come from the view model's StateFlows. Apps are loaded
 * once on entry, each row's change goes to toggleAppAllowed, and the list recomposes from the
 * flow. The system back gesture and the "Valmis" button both leave through onBack.
 */
package com.alvitor.kontroll

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The parent picks the apps the current child sees: a checkbox row per installed app. */
@Composable
fun AppPickerScreen(viewModel: LauncherViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val apps by viewModel.allInstalledApps.collectAsState()
    val profile by viewModel.currentProfile.collectAsState()
    // Keyed on Unit, the load runs once per visit to the screen, not on recompositions.
    LaunchedEffect(Unit) { viewModel.loadApps(context) }
    BackHandler(onBack = onBack)
    // The row content is rebuilt only when the apps list changes, so each row reads the current
    // list; each toggle goes to the view model.
    val itemContent = remember(apps) { AppPickerItemContent(apps) { viewModel.toggleAppAllowed(it) } }
    Column(modifier = Modifier.fillMaxSize().background(AdminColors.Page).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Nähtavad äpid", color = AdminColors.Ink, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                // With no current profile the subtitle is blank.
                Text(profile?.name ?: "", color = AdminColors.Muted)
            }
            Button(onClick = onBack) { Text("Valmis") }
        }
        // weight(1f) gives the list all the height below the header, so "Valmis" stays on screen
        // while the list scrolls.
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Rows are keyed by package name, so a row keeps its identity when the list changes
            // order; the key lambda casts each item to AppInfo.
            items(
                apps.size,
                key = AppPickerItemsKey({ (it as AppInfo).packageName }, apps),
                contentType = AppPickerItemsContentType(AppPickerItemsNull, apps),
            ) { index -> with(itemContent) { Content(index) } }
        }
    }
}
