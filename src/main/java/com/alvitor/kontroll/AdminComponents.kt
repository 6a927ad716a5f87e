/*
 * Building blocks of the parent's dashboard, all painted from the AdminColors palette.
 * AdminSectionCard is the frame that each dashboard section fills. AdminSectionHeader usually
 * opens it, and the rows, pills, sliders and buttons stack inside its column. Every piece except
 * ChangePinDialog is stateless: it draws the values it is given and hands each tap, toggle or
 * slider move to a callback. The caller therefore owns the state and recomposes with the new
 * value. ChangePinDialog keeps only its own error text and leaves what follows a valid PIN to its
 * caller.
 */
package com.alvitor.kontroll

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * One card of the parent's dashboard: [accent] is a stripe along its top, [bgColor] a light tint
 * of its surface and [glowColor] its rim.
 */
@Composable
fun AdminSectionCard(
    modifier: Modifier = Modifier,
    accent: Color? = null,
    bgColor: Color? = null,
    glowColor: Color? = null,
    sidePad: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The tint is bgColor at 10% alpha laid over the card colour, so the result stays opaque
    // whatever the tint; with no bgColor the plain card colour is used. A null glowColor gives no
    // border at all; otherwise the rim is 2 dp at 60% alpha. The outer padding spaces stacked
    // cards 6 dp above and below each, with sidePad at the sides.
    Surface(
        modifier = modifier.fillMaxWidth().padding(horizontal = sidePad, vertical = 6.dp),
        shape = RoundedCornerShape(20.dp),
        color = bgColor?.copy(alpha = 0.1f)?.compositeOver(AdminColors.Card) ?: AdminColors.Card,
        border = glowColor?.let { BorderStroke(2.dp, it.copy(alpha = 0.6f)) },
        shadowElevation = 2.dp,
    ) {
        Column {
            // The stripe sits outside the 16 dp content padding, so it runs the full width of the
            // card under the Surface's rounded shape; with no accent the content starts at the top
            // edge.
            if (accent != null) Box(Modifier.fillMaxWidth().height(4.dp).background(accent))
            // Content runs in ColumnScope, so the caller's rows stack vertically and may use
            // weight.
            Column(modifier = Modifier.padding(16.dp), content = content)
        }
    }
}

/** A card's title, with an optional [kicker] above it, [subtitle] below it and [trailing] at its end. */
@Composable
fun AdminSectionHeader(
    title: String,
    subtitle: String? = null,
    kicker: String? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The text column takes weight(1f), so it gets all the width that trailing leaves over; a long
    // title wraps instead of pushing trailing off the row.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            // The kicker is upper-cased here, so callers may pass it in any case.
            kicker?.let { Text(it.uppercase(), color = AdminColors.Muted, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
            Text(title, color = AdminColors.Ink, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
            subtitle?.let { Text(it, color = AdminColors.Muted, fontSize = 13.sp) }
        }
        trailing?.invoke()
    }
}

/** A small status box: green when [ok], orange otherwise. */
@Composable
fun AdminStatusPill(label: String, value: String, ok: Boolean, modifier: Modifier = Modifier) {
    // clip comes before background so the tint is rounded, and padding comes after it so the
    // padding area is tinted too.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (ok) AdminColors.OkSoft else AdminColors.WarnSoft)
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        Text(label, color = AdminColors.Muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Text(value, color = if (ok) AdminColors.Ok else AdminColors.Warn, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/** A section of the dashboard that [AdminJumpRow] scrolls to: the [key] of its mark and its label. */
data class AdminJumpItem(val key: String, val label: String)

/**
 * A horizontally scrolling strip of chips, one per item in list order. A tap hands the item's key,
 * not its label, to onJump, and the caller does the scrolling. An empty list draws an empty bar.
 */
@Composable
fun AdminJumpRow(items: List<AdminJumpItem>, onJump: (String) -> Unit) {
    /**
     * The page background is drawn before horizontalScroll, so it stays put while the chips
     * scroll; the 12 dp padding belongs to the scrolled content.
     */
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(AdminColors.Page)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // clickable is applied before padding, so the whole padded chip takes the tap, not only
        // its text.
        items.forEach { item ->
            Text(
                item.label,
                color = AdminColors.Ink,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(AdminColors.AccentSoft)
                    .clickable { onJump(item.key) }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            )
        }
    }
}

/** A labelled switch; a tap anywhere on the row toggles it. */
@Composable
fun AdminSwitchRow(label: String, subtext: String? = null, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // toggleable hands !checked to onCheckedChange, so a tap on a row that is on passes false. The
    // row does not flip by itself; it shows the new state only when the caller recomposes with it.
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(value = checked, onValueChange = onCheckedChange).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(label, color = AdminColors.InkSoft, fontWeight = FontWeight.Bold)
            subtext?.let { Text(it, color = AdminColors.Muted, fontSize = 13.sp) }
        }
        // onCheckedChange = null leaves the Switch without its own click handling. The row's
        // toggleable then gets every tap, and the row reads as one toggle to accessibility
        // services.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * A small muted note with 10 dp above it, used inside cards for empty states and hints.
 */
@Composable
fun AdminQuietNote(text: String) {
    Text(text, color = AdminColors.Muted, fontSize = 12.sp, lineHeight = 16.sp, modifier = Modifier.padding(top = 10.dp))
}

/** A cap in percent, 0–100; every move is handed to [onChange]. */
@Composable
fun AdminVolumeSlider(label: String, value: Int, onChange: (Int) -> Unit) {
    // Emits the caption and the slider as two siblings with no container around them, so the
    // caller's column stacks them.
    Text("$label · $value%", color = AdminColors.InkSoft, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp))
    // The slider reports floats, and each one is rounded to the nearest whole percent, e.g. 42.6
    // becomes 43. onChange can therefore get the same value several times during one drag. The
    // semantics give screen readers the label without the percent.
    Slider(
        value = value.toFloat(),
        onValueChange = { onChange(it.roundToInt()) },
        valueRange = 0f..100f,
        modifier = Modifier.semantics { contentDescription = label },
    )
}

/**
 * A tappable row with an accent-tinted icon before a title and subtitle; the icon has no
 * description because the title already names the row.
 */
@Composable
fun AdminToolRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    // clip comes before clickable, so the press ripple keeps the 12 dp rounded corners.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = AdminColors.Accent)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, color = AdminColors.Ink, fontWeight = FontWeight.Bold)
            Text(subtitle, color = AdminColors.Muted, fontSize = 12.sp)
        }
    }
}

/**
 * An outlined button with an icon and then a label. onClick is the last parameter, so callers can
 * write it as a trailing lambda. The icon is decorative; the label names the button.
 */
@Composable
fun QuickSettingButton(icon: ImageVector, label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = modifier, shape = RoundedCornerShape(14.dp)) {
        Icon(icon, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text(label)
    }
}

/** The label of the first-run tips' button, which opens the app picker. */
@Composable
fun buttonLabelContent() {
    Text("Vali lubatud äpid", fontWeight = FontWeight.Bold)
}

/** Asks for a new four-digit parent PIN and hands it to [onConfirm]. */
@Composable
fun ChangePinDialog(onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // The error is remembered by this dialog, so it survives recomposition and stays shown until a
    // later submit passes; null means no message.
    val error = remember { mutableStateOf<String?>(null) }
    // Only the length is tested: "1234" reaches onConfirm, while "123" or "12345" sets the error
    // instead. After a passing PIN this code neither clears the error nor calls onDismiss; the
    // caller decides what follows.
    PinDialog(
        title = "Uus PIN-kood",
        error = error.value,
        onSubmit = { pin -> if (pin.length == 4) onConfirm(pin) else error.value = "PIN peab olema neljakohaline." },
        onDismiss = onDismiss,
    )
}

/** The bar that ends the parent's session and gives the device back to the child. */
@Composable
fun AdminHandToChildBar(modifier: Modifier = Modifier, onHand: () -> Unit) {
    // padding comes before height, so the 16 dp is a margin around a button body that is 56 dp
    // tall and as wide as the space allows. The label is the shared composable lambda
    // ComposableSingletonsAdminUi.backToChildLabel, passed as the button content.
    Button(
        onClick = onHand,
        modifier = modifier.fillMaxWidth().padding(16.dp).height(56.dp),
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(containerColor = AdminColors.Ok, contentColor = Color.White),
        content = ComposableSingletonsAdminUi.backToChildLabel,
    )
}
