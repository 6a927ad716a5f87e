/*
 * Builds two admin dashboard cards and a scroll helper. The tools card asks LauncherViewModel to
 * open phone settings screens and shows a toast when the open call returns false. The account card
 * only raises the caller's PIN-dialog flag or calls the exit callback. Section jumps read a
 * SnapshotStateMap of section top offsets keyed by id, which the screen must fill before a jump
 * lands anywhere but the top. jumpToSection wraps the suspending scroll in a coroutine so plain
 * click handlers can call it.
 */
package com.alvitor.kontroll

import android.content.Context
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Scroll viewport to a registered section's top edge.
 */
private suspend fun scrollToSection(
    scroll: ScrollState,
    sectionY: SnapshotStateMap<String, Int>,
    id: String
) {
    // An id that has no recorded offset falls back to 0, so jumping to an unregistered section
    // scrolls to the top instead of failing.
    val y = sectionY[id] ?: 0
    // A negative stored offset such as -12 is raised to 0, so the target never lies above the
    // start of the scroll range.
    scroll.animateScrollTo(y.coerceAtLeast(0))
}

// Content of the tools section card: shortcuts into the phone's own settings screens.
@Composable
internal fun ColumnScope.ToolsCard(
    viewModel: LauncherViewModel,
    context: Context
) {
    // The receiver is ColumnScope, so the caller places these rows straight into its own column.
    AdminSectionHeader(
        title = "Tööriistad",
        subtitle = "Avavad telefoni seaded. Admin jääb sees — PIN-i uuesti ei küsita."
    )
    Spacer(Modifier.height(10.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Both buttons use weight(1f), so they split the row's width evenly after the 8 dp gap.
        QuickSettingButton(
            icon = Icons.Default.Wifi,
            label = "Wi-Fi",
            modifier = Modifier.weight(1f),
            onClick = {
                val opened = viewModel.openAdminExternalSettings(context, Settings.ACTION_WIFI_SETTINGS)
                if (!opened) Toast.makeText(context, "Wi-Fi seadete avamine ebaõnnestus", Toast.LENGTH_SHORT).show()
            }
        )
        QuickSettingButton(
            icon = Icons.Default.Bluetooth,
            label = "Bluetooth",
            modifier = Modifier.weight(1f),
            onClick = {
                val opened = viewModel.openAdminExternalSettings(context, Settings.ACTION_BLUETOOTH_SETTINGS)
                if (!opened) Toast.makeText(context, "Bluetooth seadete avamine ebaõnnestus", Toast.LENGTH_SHORT).show()
            }
        )
    }
    Spacer(Modifier.height(10.dp))
    OutlinedButton(
        onClick = {
            val opened = viewModel.openAdminAppDetails(context)
            if (!opened) Toast.makeText(context, "Äpi info avamine ebaõnnestus", Toast.LENGTH_SHORT).show()
        },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp)
    ) { Text("App info") }
    // The lock button is drawn only when isDeviceAdminActive() returns true while this card
    // composes.
    if (viewModel.isDeviceAdminActive()) {
        OutlinedButton(
            onClick = { viewModel.lockScreenNow() },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            shape = RoundedCornerShape(14.dp)
        ) { Text("Lukusta ekraan") }
    }
}

/**
 * Account section card. The PIN button only sets showPinChangeDialog to true, so the owner of that
 * state shows the dialog and later resets the flag. The exit button passes onExitApp straight
 * through, with no confirmation step in this card.
 */
@Composable
internal fun AccountCard(
    sidePad: Dp,
    onExitApp: () -> Unit,
    showPinChangeDialog: MutableState<Boolean>
) {
    // The card background uses the same slate color as the exit button's container, so that button
    // blends into the card.
    AdminSectionCard(bgColor = Color(0xFF455A64), sidePad = sidePad) {
        AdminSectionHeader(title = "Konto")
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = { showPinChangeDialog.value = true },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = AdminColors.AccentSoft, contentColor = AdminColors.Ink)
        ) { Text("Muuda PIN-koodi") }
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = onExitApp,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF455A64), contentColor = Color.White)
        ) { Text("Sulge Family Launcher") }
        // A note under the exit button explains what closing the launcher changes for the child
        // lock.
        AdminQuietNote(
            "Sulgemine peatab tagasitõmbe selleks korraks. " +
                "Lapse lukk taastub, kui avad admini ja naased lapse juurde — või pärast taaskäivitust."
        )
    }
}

/** Starts [scrollToSection] in [scope], for the jump row's taps and the admin tools. */
internal fun jumpToSection(
    scope: CoroutineScope,
    scroll: ScrollState,
    sectionY: SnapshotStateMap<String, Int>,
    id: String
) {
    // The scroll runs in the caller's scope, so it stops if that scope is cancelled.
    scope.launch { scrollToSection(scroll, sectionY, id) }
}
