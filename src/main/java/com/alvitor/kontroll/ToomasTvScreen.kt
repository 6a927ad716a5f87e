/*
 * Shows a list of built-in playlists and, once one is opened, a WebView player that loads a small
 * HTML page which redirects itself to the playlist's YouTube embed URL. The top-level composable
 * keeps the chosen playlist id in saveable state and switches between the list and the player.
 * Both screens check the network first and show an offline message with a retry button instead of
 * content. While a video is playing, a main-thread timer keeps injecting a script that hides
 * player buttons and links, and a transparent box over the bottom-right corner swallows taps. Back
 * first leaves fullscreen and only then leaves the player.
 */
package com.alvitor.kontroll

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Toomase TV: esitusloendite nimekiri ja lukustatud YouTube'i mängija WebView's.
 */
@Composable
fun ToomasTvScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Only the id is stored, so rememberSaveable can keep it in the saved state across rotation
    // and recreation. Null means the list is showing.
    var playingId by rememberSaveable { mutableStateOf<String?>(null) }
    // This is seeded from a network check when first composed. It uses plain remember, not a
    // saveable, so after recreation it is recomputed instead of restored.
    var listOffline by remember { mutableStateOf(!NetworkHelper.isOnline(context)) }
    // This is resolved again on every recomposition from the saved id. A null result sends
    // composition to the list branch below.
    val playing = playingId?.let { KidsPlaylists.byId(it) }

    // The effect is keyed on Unit, so it re-checks the network once when the screen enters
    // composition. The empty onDispose has nothing to undo.
    DisposableEffect(Unit) {
        listOffline = !NetworkHelper.isOnline(context)
        onDispose { }
    }

    // The player's back lambda clears playingId and re-checks the network, so the list shows the
    // connection state as it is at the moment of return.
    if (playing != null) {
        LockedYoutubePlayer(
            playlist = playing,
            onBack = {
                AppLog.event("toomas_tv_back", "player->list")
                playingId = null
                listOffline = !NetworkHelper.isOnline(context)
            },
        )
    } else {
        ToomasTvPlaylistList(
            playlists = KidsPlaylists.BUILT_IN,
            offline = listOffline,
            onBack = onBack,
            onRetryNetwork = {
                val online = NetworkHelper.isOnline(context)
                listOffline = !online
                AppLog.event("toomas_tv_retry_network", if (online) "ok" else "still_offline")
            },
            onOpen = { playlist ->
                if (!NetworkHelper.isOnline(context)) {
                    // Opening is refused while offline. The flag switches the list to the offline
                    // message and playingId stays null, so the player is only composed after a
                    // successful check at tap time.
                    listOffline = true
                    AppLog.event("toomas_tv_offline", "open_blocked:${playlist.id}")
                } else {
                    AppLog.event("toomas_tv_open", playlist.id)
                    // Setting the id recomposes this screen into the player branch.
                    playingId = playlist.id
                }
            },
        )
    }
}

/**
 * Shows a header row followed by either the offline message or a lazy list of playlist cards. All
 * actions go back through the callbacks, so this composable holds no state of its own.
 */
@Composable
private fun ToomasTvPlaylistList(
    playlists: List<KidsPlaylist>,
    offline: Boolean,
    onBack: () -> Unit,
    onRetryNetwork: () -> Unit,
    onOpen: (KidsPlaylist) -> Unit,
) {
    // Only the title size depends on orientation: 24sp in landscape and 26sp in portrait.
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    LearningPlaygroundBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Surface(
                    onClick = onBack,
                    shape = RoundedCornerShape(16.dp),
                    color = Color.White.copy(alpha = 0.72f),
                ) { Text("←") }
                Text(
                    "Toomase TV",
                    color = TvInk,
                    fontSize = if (isLandscape) 24.sp else 26.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                // This is a fixed blank slot at the right end of the SpaceBetween row. It gives
                // the title a right-hand neighbour, so the title sits between the back button and
                // this gap rather than at the edge.
                Spacer(Modifier.width(88.dp))
            }
            Spacer(Modifier.height(12.dp))

            // When offline, the whole area below the header becomes the retry message, and the
            // playlist list is not composed at all.
            if (offline) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    KidNetworkOfflineMessage(onRetry = onRetryNetwork)
                }
            } else {
                Text(
                    "Vali videoesitus",
                    modifier = Modifier.padding(horizontal = 4.dp),
                    color = TvInkSoft,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(10.dp))
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Items are keyed by playlist id. LazyColumn rejects duplicate keys, so the
                    // ids in the list passed in must be distinct.
                    items(playlists, key = { it.id }) { playlist ->
                        PlaylistCard(playlist = playlist) { onOpen(playlist) }
                    }
                }
            }
        }
    }
}

/**
 * Draws a tappable gradient card with a decorative circle, the playlist title (at most two lines),
 * a fixed hint line and a play icon. The whole card is a single click target.
 */
@Composable
internal fun PlaylistCard(playlist: KidsPlaylist, onClick: () -> Unit) {
    // The Surface is transparent and provides the shadow and click handling. The inner Box paints
    // the gradient, clipped to the same 22dp corner shape so the two outlines match.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 88.dp),
        shape = RoundedCornerShape(22.dp),
        color = Color.Transparent,
        shadowElevation = 4.dp,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.horizontalGradient(listOf(TvCard, TvCardDeep)),
                    RoundedCornerShape(22.dp),
                )
                .padding(horizontal = 18.dp, vertical = 14.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This is an empty translucent circle used as a decorative badge.
                Surface(
                    modifier = Modifier.size(52.dp),
                    shape = CircleShape,
                    color = Color.White.copy(alpha = 0.22f),
                ) {}
                Spacer(Modifier.width(14.dp))
                // weight(1f) gives the text column the width left over after the badge and the
                // icon. Long titles therefore wrap instead of pushing the icon out of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        playlist.titleEt,
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.ExtraBold,
                        lineHeight = 24.sp,
                        maxLines = 2,
                    )
                    Text(
                        "Esitusloend · vajuta vaatamiseks",
                        color = Color.White.copy(alpha = 0.90f),
                        fontSize = 13.sp,
                    )
                }
                // The content description is null, so accessibility services treat the icon as
                // decoration and the title carries the meaning.
                Icon(
                    imageVector = Icons.Default.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                    tint = Color.White,
                )
            }
        }
    }
}

/**
 * Plays a playlist in a WebView with an offline overlay, a fullscreen toggle, a tap-absorbing
 * corner zone and a repeating script that hides YouTube controls. The SuppressLint annotation
 * covers turning JavaScript on, which both the redirect page and the injected script rely on.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun LockedYoutubePlayer(playlist: KidsPlaylist, onBack: () -> Unit) {
    val context = LocalContext.current
    // Both values are remembered per key. The HTML is rebuilt only when the playlist id, and with
    // it the embed URL, changes.
    val embedUrl = remember(playlist.id) { playlist.embedUrl() }
    val playerHtml = remember(embedUrl) { youtubeEmbedHtml(embedUrl) }
    // This value is saveable, so fullscreen mode survives rotation.
    var isFullscreen by rememberSaveable { mutableStateOf(false) }
    // This value is not saved. It is recomputed from the network when created, and again by the
    // effect below whenever the playlist id changes.
    var offlineOverlay by remember { mutableStateOf(!NetworkHelper.isOnline(context)) }
    // Only a successful retry increments this token. The key block around the AndroidView uses it,
    // so a new value discards the old WebView (running onRelease) and builds a fresh one.
    var reloadToken by remember { mutableIntStateOf(0) }
    val view = LocalView.current
    // The WebView client is created once inside the factory. rememberUpdatedState gives it a
    // stable holder whose value is replaced on each recomposition, so an error always runs the
    // current lambda, which shows the overlay and drops fullscreen.
    val onWebError = rememberUpdatedState<() -> Unit> {
        AppLog.event("toomas_tv_offline", "webview_error")
        offlineOverlay = true
        isFullscreen = false
    }
    // The order of these checks matters. With the overlay shown, back leaves the player at once;
    // otherwise back first exits fullscreen. Example: during fullscreen playback the first back
    // press brings the bars back, and a second back press calls onBack and returns to the list.
    BackHandler {
        if (offlineOverlay) onBack()
        else if (isFullscreen) {
            AppLog.event("toomas_tv_fullscreen", "exit:back")
            isFullscreen = false
        } else onBack()
    }

    // This runs when the player opens and whenever the playlist id changes. It logs the screen and
    // refreshes the offline overlay from a new network check.
    DisposableEffect(playlist.id) {
        AppLog.screen("toomas_tv_player", "id=${playlist.id}")
        offlineOverlay = !NetworkHelper.isOnline(context)
        onDispose { }
    }

    // Täisekraan: peida Android staatus + navigatsiooniriba (võib libistamisel uuesti ilmuda — standardkäitumine).
    DisposableEffect(isFullscreen) {
        // If the view's context is not an Activity, there is no window to control, and the effect
        // registers only an empty dispose.
        val activity = view.context as? Activity
        val window = activity?.window
        if (window == null) {
            onDispose { }
        } else {
            val controller = WindowCompat.getInsetsController(window, view)
            // Edge-to-edge drawing is turned on whenever a window exists. That is why the player
            // Column applies statusBarsPadding itself when not in fullscreen.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            // System bars are hidden only in fullscreen with no overlay showing. With the
            // transient behaviour, a swipe shows them briefly and they hide again.
            if (isFullscreen && !offlineOverlay) {
                controller.hide(WindowInsetsCompat.Type.systemBars())
                controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else {
                controller.show(WindowInsetsCompat.Type.systemBars())
            }
            // When the key changes, the old dispose runs before the new effect body. On leaving
            // the player it shows the bars and restores decor fitting, so the list screen does not
            // inherit hidden bars or edge-to-edge layout.
            onDispose {
                controller.show(WindowInsetsCompat.Type.systemBars())
                WindowCompat.setDecorFitsSystemWindows(window, true)
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                if (offlineOverlay) LearningColors.lessonBgTop else Color(0xFF1A1A1A),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Võrguühenduseta: tagasinupp ja uuesti proovimise teade.
        if (offlineOverlay) {
            LearningPlaygroundBackground {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .statusBarsPadding()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                ) {
                    Surface(
                        onClick = onBack,
                        shape = RoundedCornerShape(16.dp),
                        color = Color.White.copy(alpha = 0.72f),
                    ) { Text("←") }
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A successful retry clears the overlay, leaves fullscreen and increments
                        // reloadToken so a new WebView loads the page from scratch. A failed retry
                        // only logs and leaves the overlay up.
                        KidNetworkOfflineMessage(
                            onRetry = {
                                val online = NetworkHelper.isOnline(context)
                                AppLog.event(
                                    "toomas_tv_retry_network",
                                    if (online) "player_ok" else "player_still_offline",
                                )
                                if (online) {
                                    offlineOverlay = false
                                    isFullscreen = false
                                    reloadToken += 1
                                }
                            },
                        )
                    }
                }
            }
        } else {
            // In fullscreen the status-bar padding is dropped, so the video can use the space the
            // hidden bars occupied.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .then(
                        if (isFullscreen) Modifier else Modifier.statusBarsPadding()
                    ),
                verticalArrangement = Arrangement.Top,
            ) {
                if (!isFullscreen) {
                    PlayerTopBar(
                        title = playlist.titleEt,
                        onBack = onBack,
                        onFullscreen = {
                            AppLog.event("toomas_tv_fullscreen", "enter")
                            isFullscreen = true
                        },
                    )
                }
                // weight(1f) gives the player all of the height below the optional top bar.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    key(reloadToken) {
                    AndroidView(
                        factory = { ctx ->
                            WebView(ctx).apply {
                                layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                )
                                setBackgroundColor(0xFF000000.toInt())
                                setLayerType(View.LAYER_TYPE_HARDWARE, null)
                                // JavaScript and DOM storage are on for the embed page. New
                                // windows, file access, content access and zoom are off. Media may
                                // start without a user gesture.
                                settings.apply {
                                    javaScriptEnabled = true
                                    domStorageEnabled = true
                                    mediaPlaybackRequiresUserGesture = false
                                    loadWithOverviewMode = true
                                    useWideViewPort = true
                                    setSupportMultipleWindows(false)
                                    javaScriptCanOpenWindowsAutomatically = false
                                    allowFileAccess = false
                                    allowContentAccess = false
                                    mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                                    cacheMode = WebSettings.LOAD_DEFAULT
                                    setSupportZoom(false)
                                    builtInZoomControls = false
                                    displayZoomControls = false
                                }

                                // Accepting cookies through CookieManager applies to the whole
                                // process. Third-party cookies are enabled for this WebView only.
                                CookieManager.getInstance().setAcceptCookie(true)
                                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

                                webChromeClient = LockedYoutubeChromeClient()
                                // The client receives the same HTML and the playlist's list id. It
                                // reports failures through the onWebError holder rather than
                                // capturing a lambda directly.
                                webViewClient = LockedYoutubeWebViewClient(
                                    playerHtml,
                                    playlist.playlistId,
                                ) { onWebError.value() }

                                // The lockdown tick first runs 400ms after creation and then
                                // reschedules itself every 700ms on the main looper. Each run
                                // re-injects the hiding script, which only acts once the WebView
                                // is on an embed URL.
                                val handler = Handler(Looper.getMainLooper())
                                val lockdownTick = object : Runnable {
                                    override fun run() {
                                        injectYoutubeChromeLockdown(this@apply)
                                        handler.postDelayed(this, 700)
                                    }
                                }
                                // The handler and runnable are stored in the view's tag so that
                                // onRelease can find and cancel the self-reposting tick. Without
                                // this, the tick would keep posting against a WebView that has
                                // been released.
                                tag = handler to lockdownTick
                                handler.postDelayed(lockdownTick, 400)

                                // The https base URL becomes the document's origin, so the page's
                                // redirect to the embed comes from an https page. The history URL
                                // is null.
                                loadDataWithBaseURL(
                                    "https://com.alvitor.kontroll/",
                                    playerHtml,
                                    "text/html",
                                    "utf-8",
                                    null,
                                )
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        onRelease = {
                            (it.tag as? Pair<*, *>)?.let { pair ->
                                val handler = pair.first as Handler
                                val runnable = pair.second as Runnable
                                // The pending tick is cancelled first, and then the WebView is
                                // stopped, blanked and destroyed, so no further injection is
                                // queued for the destroyed view.
                                handler.removeCallbacks(runnable)
                            }
                            it.stopLoading()
                            it.loadUrl("about:blank")
                            it.destroy()
                        },
                    )
                    }
                    // Nähtamatu tsoon YouTube'i vesimärgi kohal püüab puudutused kinni.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(end = 2.dp, bottom = 2.dp)
                            .size(width = 96.dp, height = 44.dp)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = {
                                    AppLog.event("toomas_tv_block", "watermark_tap")
                                },
                            ),
                    )
                }
            }
            // The floating exit button appears only in fullscreen, because the top bar with its
            // fullscreen control is hidden then. statusBarsPadding keeps the button clear of the
            // status bar when it is swiped into view.
            if (isFullscreen) {
                Surface(
                    onClick = {
                        AppLog.event("toomas_tv_fullscreen", "exit:button")
                        isFullscreen = false
                    },
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .statusBarsPadding()
                        .padding(12.dp),
                    shape = RoundedCornerShape(18.dp),
                    color = Color.Black.copy(alpha = 0.62f),
                    shadowElevation = 6.dp,
                ) { Text("✕ Välju täisekraanist", color = Color.White, modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp)) }
            }
        }
    }
}

/**
 * Draws a dark bar with a back button, a centred title that takes the remaining width, and a
 * fullscreen button. It holds no state; both actions are passed in by the caller.
 */
@Composable
private fun PlayerTopBar(title: String, onBack: () -> Unit, onFullscreen: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF212121))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Surface(
            onClick = onBack,
            shape = RoundedCornerShape(14.dp),
            color = Color.White.copy(alpha = 0.14f),
        ) { Text("←") }
        Text(
            title,
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
        )
        Surface(
            onClick = onFullscreen,
            shape = RoundedCornerShape(14.dp),
            color = Color.White.copy(alpha = 0.18f),
        ) { Text("⛶ Täisekraan", color = Color.White, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) }
    }
}

/**
 * Builds a minimal page that replaces window.open with a stub returning null and immediately calls
 * location.replace with the embed URL. Because replace is used, the redirect leaves no history
 * entry for the local page. The URL is inserted into the script text exactly as given.
 */
private fun youtubeEmbedHtml(embedUrl: String): String {
    return """
<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no">
<meta name="referrer" content="strict-origin-when-cross-origin">
<style>
  html, body { margin:0; padding:0; width:100%; height:100%; background:#000; overflow:hidden; }
</style>
<script>
  window.open = function() { return null; };
  // Error 153: see dokument laaditakse EMBED_ORIGIN pealt → Referer embedile.
  location.replace("$embedUrl");
</script>
</head>
<body></body>
</html>
""".trimIndent()
}

private fun isYoutubeEmbedUrl(url: String?): Boolean {
    if (url.isNullOrBlank()) return false
    val u = url.lowercase()
    return u.contains("youtube.com/embed/") || u.contains("youtube-nocookie.com/embed/")
}

/** Süstib lukustus-JS-i, kui WebView on YouTube'i embed-lehel. */
internal fun injectYoutubeChromeLockdown(view: WebView?) {
    // A null view is ignored. The check is posted to the view's thread and the URL is read when
    // the post runs, so a tick that fires while the local redirect page is still showing injects
    // nothing.
    if (view == null) return
    view.post {
        try {
            // Both the current and the original URL are checked, so either one matching an embed
            // path is enough to inject.
            if (isYoutubeEmbedUrl(view.url) || isYoutubeEmbedUrl(view.originalUrl)) {
                // Any exception raised here is swallowed. The tick has already rescheduled itself,
                // so the next run simply tries again.
                view.evaluateJavascript(YT_CHROME_LOCKDOWN_JS, null)
            }
        } catch (_: Exception) {}
    }
}

/**
 * Peidab YouTube'i mängija nupud ja lingid CSS-iga; MutationObserver ja 700 ms taimer hoiavad stiili alles.
 */
private val YT_CHROME_LOCKDOWN_JS = """
(function() {
  var CSS = [
    '.ytp-settings-button','.ytp-settings-menu','.ytp-subtitles-button','.ytp-caption-button',
    '.ytp-audio-menu','.ytp-overflow-button','.ytp-fullscreen-button','.ytp-size-button',
    '.ytp-miniplayer-button','.ytp-remote-button','.ytp-cast-button','.ytp-right-controls',
    '.ytp-chrome-top','.ytp-chrome-top-buttons','.ytp-share-button','.ytp-watch-later-button',
    '.ytp-more-button','.ytp-title','.ytp-gradient-top','.ytp-endscreen-content','.ytp-ce-element',
    '.ytp-ce-covering-overlay','.ytp-cards-teaser','.ytp-cards-button','.ytp-scroll-min',
    '.ytp-pause-overlay','.ytp-suggested-action','.ytp-suggestion-set','.ytp-show-cards-title',
    '.ytp-watermark','a.ytp-watermark','.ytp-youtube-button','.ytp-button.ytp-youtube-button',
    '.player-settings-icon','.icon-button.player-settings-icon',
    '.ytmClosedCaptioningButtonButton','.ytmClosedCaptioningButton',
    '.ytmMuteButtonButton','.ytmOverflowMenuButton','.ytmFullscreenButton',
    '.ytmVideoInfoVideoTitle','.ytmVideoInfoChannelTitle','.ytmVideoInfoLink','.ytmVideoInfoChannelAvatar',
    '.ytmFullscreenRelatedVideosEntryPointViewModelButton',
    '.ytmFullscreenRelatedVideosEntryPointViewModelSingleThumbnail',
    '.ytwWatchOnYoutubeButton','.player-overflow-button','.ytmCopyLinkButton','.ytmShareButton',
    'button[aria-label*="Esitamise seaded"]','button[aria-label*="Subtiitrid"]',
    'button[aria-label*="Subtitles"]','button[aria-label*="Caption"]',
    'button[aria-label*="Settings"]','button[aria-label*="seaded"]',
    'button[aria-label="Close"]','button[aria-label*="Kopeeri link"]',
    'button[aria-label*="Copy link"]','a[aria-label*="YouTube"]','a[aria-label*="Vaadake YouTube"]'
  ].join(',') + '{display:none!important;visibility:hidden!important;pointer-events:none!important;opacity:0!important;width:0!important;height:0!important;max-width:0!important;max-height:0!important;overflow:hidden!important;}';

  function apply() {
    try {
      var root = document.head || document.documentElement;
      if (!root) return false;
      var style = document.getElementById('toomas-tv-lockdown');
      if (!style) {
        style = document.createElement('style');
        style.id = 'toomas-tv-lockdown';
        style.type = 'text/css';
        root.appendChild(style);
      }
      if (style.textContent !== CSS) style.textContent = CSS;
      return true;
    } catch (e) { return false; }
  }

  apply();
  if (!window.__toomasTvLockdownObs) {
    window.__toomasTvLockdownObs = true;
    try {
      var obs = new MutationObserver(function() { apply(); });
      obs.observe(document.documentElement || document.body, { childList: true, subtree: true });
    } catch (e) {}
    setInterval(apply, 700);
  }
  return true;
})();
""".trimIndent()

/**
 * The two text colours are taken from the shared palette. TvCard is the left colour of the card
 * gradient and TvCardDeep the right one.
 */
private val TvInk = LearningColors.ink
private val TvInkSoft = LearningColors.inkSoft
private val TvCard = Color(0xFFE53935)
private val TvCardDeep = Color(0xFFC62828)
