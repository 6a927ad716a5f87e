/*
 * Provides a child-facing offline card with an optional AnimatedToomasDog, a centred message and a
 * retry button, and a separate NetworkHelper check of whether the active network reports internet
 * capability. Nothing shown here connects the two; the caller chooses when to show the card and
 * what onRetry does.
 */
package com.alvitor.kontroll

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The card holds no state of its own. Tapping retry only calls onRetry, so the caller must check
 * connectivity again and decide whether to keep showing the card.
 */
@Composable
fun KidNetworkOfflineMessage(
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    showToomas: Boolean = true,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(28.dp),
        color = LearningColors.panelSoft,
        shadowElevation = 6.dp,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 22.dp, vertical = 26.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // When showToomas is false, both the dog and its spacer are left out, so the message
            // sits directly under the top padding.
            if (showToomas) {
                AnimatedToomasDog(
                    isSpeaking = false,
                    size = 120.dp,
                )
                Spacer(Modifier.height(14.dp))
            }
            Text(
                text = stringResource(R.string.network_offline_message),
                color = LearningColors.ink,
                fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                lineHeight = 30.sp,
            )
            Spacer(Modifier.height(18.dp))
            // Passing onClick to Surface makes the whole rounded teal area the tap target, not
            // just the text label.
            Surface(
                onClick = onRetry,
                shape = RoundedCornerShape(20.dp),
                color = LearningColors.accentTeal,
            ) {
                Text(
                    text = stringResource(R.string.action_retry),
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.padding(horizontal = 26.dp, vertical = 14.dp),
                )
            }
        }
    }
}

/** Tells whether the device has a network that reaches the internet right now. */
object NetworkHelper {
    /**
     * Returns false when the service, the active network or its capabilities are null. A missing
     * piece is therefore treated the same as being offline.
     */
    fun isOnline(context: Context): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
        // Only the internet capability flag is checked here; any other capability the network
        // reports is ignored.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
