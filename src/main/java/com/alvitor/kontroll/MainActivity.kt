/*
 * Runs the whole launcher in one activity. MainActivity owns the view model and keeps a static
 * pointer to its live instance. KontrollApp picks the screen from the view model's flows and
 * switches lock task to match. The companion lets code outside the activity drop lock task through
 * that pointer, and the PIN dialogs draw over any screen.
 */
package com.alvitor.kontroll

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/** The launcher's one activity: first-run setup, the parent's dashboard and the kid home. */
class MainActivity : ComponentActivity() {
    /**
     * viewModels() scopes this to the activity, so it survives configuration changes and is passed
     * down to every screen.
     */
    private val viewModel: LauncherViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // live is set here and again in onResume, so the companion calls reach the instance most
        // recently on screen.
        live = this
        setContent { MaterialTheme { KontrollApp(viewModel, this) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // AppPresence hears of each lifecycle step. Start and resume are reported after super,
        // pause and stop before it.
        AppPresence.onActivityStarted()
    }

    override fun onResume() {
        super.onResume()
        live = this
        AppPresence.onActivityResumed(packageName)
    }

    override fun onPause() {
        AppPresence.onActivityPaused()
        super.onPause()
    }

    override fun onStop() {
        AppPresence.onActivityStopped()
        super.onStop()
    }

    override fun onDestroy() {
        // live is cleared only if it still points here, so an older instance's destroy never wipes
        // a newer one that already set itself.
        if (live === this) live = null
        super.onDestroy()
    }

    /**
     * Any exception from starting or stopping lock task is swallowed, so callers never check
     * whether the switch took effect.
     */
    fun setLockTask(on: Boolean) {
        try {
            if (on) startLockTask() else stopLockTask()
        } catch (_: Exception) {
            // Not permitted, or not in lock task mode.
        }
    }

    companion object {
        /**
         * Volatile because the companion functions may run on other threads, and each read of live
         * should see the latest assignment.
         */
        @Volatile
        private var live: MainActivity? = null

        /** Steps fully aside for the Screen Time / Family Link screen: no lock task, task to the back. */
        fun yieldFullyForScreenTime() {
            // A null live turns both calls into no-ops. Otherwise the work is posted to the UI
            // thread, and lock task is dropped before the task moves back.
            live?.run {
                runOnUiThread {
                    setLockTask(false)
                    moveTaskToBack(true)
                }
            }
        }

        /** Leaves lock task so an allowed app can open. */
        fun stopLockTaskForAllowedApp() {
            live?.run { runOnUiThread { setLockTask(false) } }
        }
    }
}

/**
 * Collects the view model's flows as Compose state. The screen is chosen in this order: setup,
 * then the app picker, then the dashboard, otherwise the kid home. The profile editor and PIN
 * dialogs draw over whichever is shown.
 */
@Composable
fun KontrollApp(viewModel: LauncherViewModel, activity: MainActivity) {
    val setupStep by viewModel.setupStep.collectAsState()
    val isAdminMode by viewModel.isAdminMode.collectAsState()
    val isKioskMode by viewModel.isKioskMode.collectAsState()
    val showPinDialog by viewModel.showPinDialog.collectAsState()
    val showExitPinDialog by viewModel.showExitPinDialog.collectAsState()
    val pinError by viewModel.pinError.collectAsState()
    // The dashboard opens the app picker in place of itself and the profile editor over itself.
    var appPickerOpen by remember { mutableStateOf(false) }
    // null means no editor is open. A blank-name UserProfile opens it for a new child and an
    // existing profile opens it for editing. The editor's close callback resets it to null.
    var editedProfile by remember { mutableStateOf<UserProfile?>(null) }

    // Reruns whenever any of the three inputs changes. Lock task is on only in kiosk mode, outside
    // admin mode and after setup, so entering the dashboard or setup releases it.
    LaunchedEffect(isKioskMode, isAdminMode, setupStep) {
        activity.setLockTask(isKioskMode && !isAdminMode && setupStep == SetupStep.COMPLETED)
    }
    when {
        setupStep != SetupStep.COMPLETED -> OnboardingFlow(viewModel, setupStep)
        isAdminMode && appPickerOpen -> AppPickerScreen(viewModel) { appPickerOpen = false }
        isAdminMode -> AdminDashboard(
            viewModel,
            onManageApps = { appPickerOpen = true },
            onEditProfile = { editedProfile = it },
            onAddProfile = { editedProfile = UserProfile(name = "") },
            onExitApp = { viewModel.setShowExitPinDialog(true) },
        )
        else -> MainLauncherUI(viewModel)
    }
    editedProfile?.let { ProfileEditorDialog(viewModel, it) { editedProfile = null } }
    if (showPinDialog) {
        PinDialog(
            title = "Lapsevanema PIN",
            error = pinError,
            onSubmit = { viewModel.enterAdminMode(it) },
            onDismiss = { viewModel.setShowPinDialog(false) },
        )
    }
    if (showExitPinDialog) {
        PinDialog(
            title = "Välju Kontrollist",
            error = pinError,
            onSubmit = { if (viewModel.verifyPinForExit(it)) AppExitGate.leaveToSystem(activity) },
            onDismiss = { viewModel.setShowExitPinDialog(false) },
        )
    }
}

/** A field that takes up to four digits, shown as dots. */
@Composable
fun PinField(pin: MutableState<String>) {
    OutlinedTextField(
        value = pin.value,
        onValueChange = { v -> pin.value = v.filter { it.isDigit() }.take(4) },
        label = { Text("PIN") },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
    )
}

/** Four-digit PIN entry; [onSubmit] gets what was typed. */
@Composable
fun PinDialog(title: String, error: String?, onSubmit: (String) -> Unit, onDismiss: () -> Unit) {
    // The typed PIN lives only in this dialog. It is cleared after every submit, right or wrong,
    // so a retry starts empty.
    val pin = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PinField(pin)
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onSubmit(pin.value)
                pin.value = ""
            }) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Tühista") } },
    )
}
