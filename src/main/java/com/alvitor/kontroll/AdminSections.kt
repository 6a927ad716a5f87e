/*
 * Four sections of the parent's dashboard, each drawn in an AdminSectionCard. Every section reads
 * LauncherViewModel state, either from StateFlows collected with collectAsState or from plain
 * calls re-run at set moments, and recomposes when that state changes. Every button, switch and
 * time pick goes back through a LauncherViewModel method, which owns the stored values. Nothing
 * here changes a setting directly, so any limits or checks on a new value lie with the view model.
 */
package com.alvitor.kontroll

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.currentStateAsState

/** The child's daily screen-time limit, today's extra minutes and bedtime. */
@Composable
fun AdminScreenTimeSection(viewModel: LauncherViewModel, childName: String, sidePad: Dp) {
    // The context is needed to build the system TimePickerDialog.
    val context = LocalContext.current
    // st is re-read on each recomposition, so the click lambdas below step from the value shown at
    // the time of the tap.
    val st by viewModel.screenTimeStatus.collectAsState()
    AdminSectionCard(accent = AdminColors.Warn, sidePad = sidePad) {
        AdminSectionHeader(title = "Ekraaniaeg", subtitle = childName)
        // The subtext adds the effective limit only while the limit is on, e.g. "Täna kasutatud 30
        // min / 60 min" when on and "Täna kasutatud 30 min" when off; today's use shows either
        // way.
        AdminSwitchRow(
            label = "Päevane piirang",
            subtext = "Täna kasutatud ${st.usedMinutes} min" + if (st.limitEnabled) " / ${st.effectiveLimitMinutes} min" else "",
            checked = st.limitEnabled,
        ) { viewModel.setScreenLimitEnabled(it) }
        // The minute buttons and today's extras appear only while the daily limit is on.
        if (st.limitEnabled) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each button hands limitMinutes ±15 straight to the view model, e.g. 30 becomes
                // 15 or 45; this code applies no lower or upper bound.
                OutlinedButton(onClick = { viewModel.setScreenLimitMinutes(st.limitMinutes - 15) }) { Text("−15") }
                Text("${st.limitMinutes} min päevas", color = AdminColors.InkSoft, fontWeight = FontWeight.Bold)
                OutlinedButton(onClick = { viewModel.setScreenLimitMinutes(st.limitMinutes + 15) }) { Text("+15") }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons act on today's time as their labels say: one grants 15 extra
                // minutes and the other resets today's counted use. Both go through the view
                // model.
                OutlinedButton(onClick = { viewModel.grantPlayTimeMinutes(15) }, modifier = Modifier.weight(1f)) { Text("+15 min täna") }
                OutlinedButton(onClick = { viewModel.resetLocalPlayTime() }, modifier = Modifier.weight(1f)) { Text("Nulli tänane aeg") }
            }
        }
        // The bedtime window shows as "start–end" whether bedtime is on or off, so the parent sees
        // the hours before switching it on.
        AdminSwitchRow(
            label = "Magamaminek",
            subtext = "${st.bedtimeStart}–${st.bedtimeEnd}",
            checked = st.bedtimeEnabled,
        ) { viewModel.setBedtimeEnabled(it) }
        if (st.bedtimeEnabled) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The picker opens at the current start or end, and the view model setter gets the
                // chosen hour and minute as two ints.
                OutlinedButton(onClick = { pickTime(context, st.bedtimeStart, viewModel::setBedtimeStart) }, modifier = Modifier.weight(1f)) {
                    Text("Algus ${st.bedtimeStart}")
                }
                OutlinedButton(onClick = { pickTime(context, st.bedtimeEnd, viewModel::setBedtimeEnd) }, modifier = Modifier.weight(1f)) {
                    Text("Lõpp ${st.bedtimeEnd}")
                }
            }
        }
    }
}

/** Opens the system's time picker at [current] ("HH:mm"); the chosen hour and minute go to [onPick]. */
private fun pickTime(context: Context, current: String, onPick: (Int, Int) -> Unit) {
    // When parseTime gives null, the picker opens at 21:00.
    val (hour, minute) = ScreenTimeHelper.parseTime(current) ?: (21 to 0)
    // true asks for the 24-hour layout; the dialog calls onPick only when the parent confirms a
    // time.
    TimePickerDialog(context, { _, h, m -> onPick(h, m) }, hour, minute, true).show()
}

/** Today's most used apps. */
@Composable
fun AdminUsageReportSection(viewModel: LauncherViewModel, sidePad: Dp) {
    // The report is a StateFlow in the view model. The refresh calls only ask it to rebuild, and
    // the list updates through collection.
    val report by viewModel.usageReport.collectAsState()
    // Keyed on Unit, this refresh runs once when the section enters composition, not on every
    // recomposition; later refreshes come from "Värskenda".
    LaunchedEffect(Unit) { viewModel.refreshUsageReport() }
    AdminSectionCard(accent = Color(0xFF26A69A), sidePad = sidePad) {
        AdminSectionHeader(title = "Täna kasutatud äpid") {
            TextButton(onClick = { viewModel.refreshUsageReport() }) { Text("Värskenda") }
        }
        // One note covers both no use today and a missing usage-access permission, since an empty
        // list can mean either; with an empty list the loop below draws nothing.
        if (report.isEmpty()) AdminQuietNote("Täna pole veel äppe kasutatud või puudub äppide jälgimise õigus.")
        report.forEach { entry ->
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                // Names take weight(1f), so durations line up at the right edge and long names
                // wrap.
                Text(entry.appName, color = AdminColors.InkSoft, modifier = Modifier.weight(1f))
                Text(ScreenTimeHelper.formatDuration(entry.usageMs), color = AdminColors.Ink, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** Every permission the app asks for, read again each time the dashboard comes back to the front. */
@Composable
fun AdminPermissionsSection(viewModel: LauncherViewModel, sidePad: Dp) {
    val context = LocalContext.current
    // Observing the lifecycle state makes the section recompose as the screen passes through its
    // states, e.g. when the parent returns from a settings screen.
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    // getPermissionStatuses is a plain call, not a flow. remember keyed on lifecycleState re-runs
    // it on each lifecycle change and keeps its result in between.
    val statuses = remember(lifecycleState) { viewModel.getPermissionStatuses(context) }
    AdminSectionCard(accent = AdminColors.Danger, sidePad = sidePad) {
        AdminSectionHeader(title = "Õigused", subtitle = "Puuduva õiguse seaded avad nupust „Ava“")
        statuses.forEach { PermissionRow(viewModel, it) }
    }
}

/** The installed version and its update: check, download and install, dismiss. */
@Composable
fun AdminUpdateSection(viewModel: LauncherViewModel) {
    val state by viewModel.appUpdateState.collectAsState()
    // showAdminUpdateBadge is a plain call; keying remember on state re-reads it whenever the
    // update state changes, and only then.
    val badge = remember(state) { viewModel.showAdminUpdateBadge() }
    AdminSectionCard(accent = if (badge) AdminColors.Warn else AdminColors.Accent) {
        AdminSectionHeader(title = "Rakenduse uuendus", subtitle = "Paigaldatud: ${viewModel.installedVersionLabel()}") {
            if (badge) Text("● Uus versioon", color = AdminColors.Warn, fontWeight = FontWeight.Bold)
        }
        // Binding s lets each branch read the fields of its own state class. Download progress is
        // a fraction: 0.427 shows "42%" because toInt truncates, and a null progress shows the
        // version with no percent.
        when (val s = state) {
            // Idle draws nothing, so the check button below is the only control.
            AppUpdateState.Idle -> Unit
            AppUpdateState.Checking -> AdminQuietNote("Kontrollin uuendusi…")
            AppUpdateState.UpToDate -> AdminQuietNote("Kõige uuem versioon on paigaldatud.")
            is AppUpdateState.Available -> {
                Text("Uus versioon ${s.info.versionName}", color = AdminColors.Ink, fontWeight = FontWeight.Bold)
                s.info.changelog.forEach { Text("• $it", color = AdminColors.InkSoft) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { viewModel.downloadAndInstallUpdate() }) { Text("Laadi alla ja paigalda") }
                    TextButton(onClick = { viewModel.dismissAppUpdate() }) { Text("Hiljem") }
                }
            }
            is AppUpdateState.Downloading ->
                AdminQuietNote("Laadin alla versiooni ${s.info.versionName}… " + (s.progress?.let { "${(it * 100).toInt()}%" } ?: ""))
            is AppUpdateState.ReadyToInstall -> {
                Text("Versioon ${s.info.versionName} on paigaldamiseks valmis.", color = AdminColors.Ink, fontWeight = FontWeight.Bold)
                // The install-permission note is only shown; the "Paigalda" button stays usable
                // either way.
                if (s.needsPermission) AdminQuietNote("Luba seadetes Kontrollil äppe paigaldada.")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { viewModel.openReadyInstall() }) { Text("Paigalda") }
                    TextButton(onClick = { viewModel.dismissAppUpdate() }) { Text("Hiljem") }
                }
            }
            is AppUpdateState.Installing -> AdminQuietNote("Paigaldan versiooni ${s.info.versionName}…")
            is AppUpdateState.Error -> Text(s.message, color = AdminColors.Danger)
        }
        // The check button sits below every state, including an error, so a new check can start
        // from any of them.
        TextButton(onClick = { viewModel.checkForAppUpdate() }) { Text("Kontrolli uuendusi") }
    }
}
