package com.alvitor.kontroll

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// This part of the AdminDashboard file holds the volume, apps/SOS and tools cards.
@Composable
private fun VolumeCard(
    sidePad: Dp,
    viewModel: LauncherViewModel,
    maxVolume: State<Int>,
    maxNotifVolume: State<Int>,
    maxAlarmVolume: State<Int>
) {
    AdminSectionCard(accent = Color(0xFF00897B), padding = sidePad) {
        AdminSectionHeader(
            title = "Heli ülempiir",
            subtitle = "Lapse kõlar ei lähe nendest protsentidest üle"
        )
        // Each slider shows the current cap from its State and hands every change straight to its
        // own view model setter. There is no separate save step, unlike the SOS number.
        AdminVolumeSlider("Meedia", maxVolume.value) { viewModel.setMaxVolume(it) }
        AdminVolumeSlider("Teavitused", maxNotifVolume.value) { viewModel.setMaxNotifVolume(it) }
        AdminVolumeSlider("Äratus", maxAlarmVolume.value) { viewModel.setMaxAlarmVolume(it) }
    }
}

@Composable
private fun AppsSosCard(
    sidePad: Dp,
    childName: String,
    onManageApps: () -> Unit,
    parentPhoneInput: MutableState<String>,
    viewModel: LauncherViewModel,
    context: Context
) {
    AdminSectionCard(accent = Color(0xFF5C6BC0), padding = sidePad) {
        AdminSectionHeader(
            title = "Äpid ja SOS",
            subtitle = childName
        )
        Spacer(Modifier.height(10.dp))
        Button(
            onClick = onManageApps,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = AdminColors.accent)
        ) { Text("Vali nähtavad äpid") }
        Spacer(Modifier.height(16.dp))
        Text("SOS number", color = AdminColors.inkSoft, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        // The field edits the caller's MutableState, so the typed text stays with the caller
        // across recompositions of this card.
        OutlinedTextField(
            value = parentPhoneInput.value,
            onValueChange = { parentPhoneInput.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Vanema number") },
            placeholder = { Text("Telefoninumber") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            shape = RoundedCornerShape(14.dp)
        )
        // The number reaches the view model only here; typing changes nothing but the local field
        // state. The text is passed as typed, even when blank, and the toast always follows the
        // call.
        Button(
            onClick = {
                viewModel.setParentPhone(parentPhoneInput.value)
                Toast.makeText(context, "Number salvestatud", Toast.LENGTH_SHORT).show()
            },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = AdminColors.ink)
        ) { Text("Salvesta number") }
    }
}

@Composable
private fun ToolsCard(
    sidePad: Dp,
    isLandscape: Boolean,
    sectionY: SnapshotStateMap<String, Int>,
    viewModel: LauncherViewModel,
    context: Context
) {
    // mark registers this card under the key "more" in sectionY, using isLandscape as well.
    AdminSectionCard(
        modifier = Modifier.then(mark(isLandscape, sectionY, "more")),
        accent = Color(0xFF546E7A),
        padding = sidePad
    ) {
        AdminSectionHeader(
            title = "Lisa alvitor",
            subtitle = "Turbe, tüüriline aeg, Google teenused, hoiatused"
        )
        // Each row differs only in the key string it passes to openAdminTool, so that string alone
        // decides which tool opens.
        AdminToolRow(
            icon = Icons.Filled.Shield,
            title = "Turbeseaded",
            subtitle = "PIN, nutiekraan, navigatsioonilukk, hoiatused, spikker",
            onClick = { viewModel.openAdminTool("security") }
        )
        AdminToolRow(
            icon = Icons.Filled.Bedtime,
            title = "Tüüriline aeg",
            subtitle = "Ööseadme grupp, variandid, taimer ja testrejiim",
            onClick = { viewModel.openAdminTool("bedtime") }
        )
        AdminToolRow(
            icon = Icons.Filled.Search,
            title = "Google teenused",
            subtitle = "Otsing, Maps, Chrome, YouTube ja parentlack",
            onClick = { viewModel.openAdminTool("google") }
        )
        // The warnings row appears only while strict mode is on. Both the mode and today's count
        // are read from PolicyStore with the context each time this card composes.
        if (PolicyStore.strictModeOn(context)) {
            val count = PolicyStore.warningsToday(context)
            AdminToolRow(
                icon = Icons.Filled.WarningAmber,
                title = "Hoiatused · $count täna",
                subtitle = "SOS aktsioon kui lapse telefon tuvastab strict moodis hoiatuse",
                onClick = { viewModel.openAdminTool("warnings") }
            )
        }
    }
}
