/*
 * Keeps one process-wide MediaPlayer that plays a playlist of MediaFile items on the media stream
 * and publishes the current track and playing state as StateFlows. The public calls (setPlaylist,
 * playAt, togglePlayPause, playNext, playPrevious, stop) update shared fields under a single lock.
 * After leaving the lock, startPlayer builds a new player and prepares it asynchronously. Each
 * start or stop increments playGeneration, and every player callback compares its captured
 * generation with the current one, so callbacks from a replaced player are ignored or release that
 * player. Audio focus is requested before playback and abandoned on stop, and a permanent focus
 * loss pauses playback on the main thread.
 */
package com.alvitor.kontroll

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Single background [MediaPlayer] for audio playlists.
 * Plays on the music/media stream, not system notification audio.
 */
class MusicPlayerController private constructor(appContext: Context) {
    /**
     * The long-lived singleton holds the application context rather than whatever context get()
     * received, and setDataSource resolves track URIs with it.
     */
    private val appContext = appContext.applicationContext
    /**
     * Guards every mutable field below; public calls, player callbacks and the focus pause all
     * synchronize on it.
     */
    private val lock = Any()
    /**
     * Runs focus-loss pauses and error-driven skips on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var mediaPlayer: MediaPlayer? = null
    /**
     * True only after the current player's prepared callback has run; resume is attempted only
     * when it is set, and releasePlayerLocked clears it.
     */
    private var prepared = false
    private var playlist: List<MediaFile> = emptyList()
    /**
     * -1 means no track is selected; togglePlayPause and playNext then start from index 0.
     */
    private var currentIndex: Int = -1
    /**
     * Elapsed-realtime time of the last player rebuild, used by playAt to ignore repeat taps
     * within 400 ms.
     */
    private var lastPlayAtMs: Long = 0L
    /** Bumped on every stop/start so stale MediaPlayer callbacks are ignored. */
    private var playGeneration: Long = 0L
    /**
     * Kept so abandonFocus can hand the same request object back on API 26 and later.
     */
    private var audioFocusRequest: AudioFocusRequest? = null

    private val _currentTrack = MutableStateFlow<MediaFile?>(null)
    val currentTrack: StateFlow<MediaFile?> = _currentTrack.asStateFlow()

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    /**
     * Only a permanent loss pauses; transient losses and focus gains are ignored, so playback is
     * never resumed automatically.
     */
    private val focusChangeListener = AudioManager.OnAudioFocusChangeListener { change ->
        if (change == AudioManager.AUDIOFOCUS_LOSS) {
            pauseFromFocus()
        }
    }

    /**
     * Replaces the list while keeping currentIndex on the same track, taking the id from the
     * published track or else from the old list's entry. Example: current id 7 sat at index 2 and
     * the new list has id 7 at index 0, so currentIndex becomes 0. If the id is absent,
     * currentIndex is left as it was.
     */
    fun setPlaylist(files: List<MediaFile>) {
        synchronized(lock) {
            val prev = _currentTrack.value?.id ?: playlist.getOrNull(currentIndex)?.id
            playlist = files
            if (prev != null) {
                val idx = files.indexOfFirst { it.id == prev }
                if (idx >= 0) currentIndex = idx
            }
        }
    }

    /**
     * Out-of-range indices are ignored. Tapping the playing track within 400 ms does nothing,
     * while tapping it later rebuilds it from the start. A loaded but paused track is resumed, not
     * rebuilt, and only if it was prepared.
     */
    fun playAt(index: Int) {
        val target: MediaFile
        val gen: Long
        synchronized(lock) {
            if (playlist.isEmpty() || index !in playlist.indices) return
            val now = SystemClock.elapsedRealtime()
            val alreadyLoadedTrack = index == currentIndex &&
                mediaPlayer != null &&
                _currentTrack.value?.id == playlist[index].id
            val alreadyPlayingTrack = alreadyLoadedTrack && isPlayerPlayingLocked()
            // Duplicate tap while audio is already playing — do not rebuild the player.
            if (alreadyPlayingTrack && now - lastPlayAtMs < 400) return
            // Same track loaded but not playing: resume only if prepared.
            if (alreadyLoadedTrack && !isPlayerPlayingLocked()) {
                if (prepared) resumeLocked()
                return
            }
            // The old player is released and a new generation is claimed while still locked, so
            // any late callback from the old player sees a mismatched generation.
            lastPlayAtMs = now
            releasePlayerLocked()
            currentIndex = index
            target = playlist[index]
            playGeneration++
            gen = playGeneration
        }
        KidsNetVoice.stopCurrent()
        // Runs outside the lock; startPlayer rechecks the generation before publishing the new
        // player.
        startPlayer(target, gen, index)
    }

    /**
     * Pauses a playing player, or resumes an existing paused one if it was prepared. With no
     * player it starts at currentIndex, or at 0 after a stop. playAt takes the lock itself, so the
     * index is chosen inside the block and the call is made after it.
     */
    fun togglePlayPause() {
        val startIndex: Int
        synchronized(lock) {
            val player = mediaPlayer
            if (player != null && isPlayerPlayingLocked()) {
                try {
                    player.pause()
                    _isPlaying.value = false
                    Log.i(TAG, "pause")
                } catch (e: Exception) {
                    Log.w(TAG, "pause failed", e)
                }
                return
            }
            if (player != null) {
                if (prepared) resumeLocked()
                return
            }
            if (playlist.isEmpty()) return
            startIndex = if (currentIndex >= 0) currentIndex else 0
        }
        playAt(startIndex)
    }

    /**
     * Manual calls wrap around: with 3 tracks and currentIndex 2, next is 0. With auto = true,
     * which completion passes, the same case stops the playlist instead.
     */
    fun playNext(auto: Boolean = false) {
        val next: Int
        synchronized(lock) {
            if (playlist.isEmpty()) return
            next = if (currentIndex < 0) {
                0
            } else {
                (currentIndex + 1) % playlist.size
            }
            if (auto && currentIndex >= playlist.lastIndex) {
                stopLocked("playlist_end")
                return
            }
        }
        playAt(next)
    }

    /**
     * Wraps backward: from index 0, or from -1 after a stop, it goes to the last track.
     */
    fun playPrevious() {
        val prev: Int
        synchronized(lock) {
            if (playlist.isEmpty()) return
            prev = if (currentIndex <= 0) playlist.lastIndex else currentIndex - 1
        }
        playAt(prev)
    }

    /**
     * Also clears the selection, so the next togglePlayPause begins at the first track.
     */
    fun stop(reason: String = "stop") {
        synchronized(lock) { stopLocked(reason) }
    }

    fun release() {
        stop("release")
    }

    /**
     * Configures the new player without holding the lock. Listeners are attached before the player
     * is stored in mediaPlayer, and each one captures gen so it can tell whether a later playAt or
     * stop has replaced it.
     */
    private fun startPlayer(file: MediaFile, gen: Long, index: Int) {
        val player = MediaPlayer()
        try {
            requestFocus()
            ensureAudibleVolume()
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            player.setDataSource(appContext, file.uri)
            player.setOnCompletionListener {
                // Completion of a superseded player must not advance the current playlist.
                val stillMine = synchronized(lock) { gen == playGeneration }
                if (!stillMine) return@setOnCompletionListener
                playNext(auto = true)
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener. The failed track is dropped and the next one is played; after
            // the last track playback just ends, with no wrap-around.
            player.setOnErrorListener { _, what, extra ->
                Log.w(TAG, "player error what=$what extra=$extra name=${file.name}")
                var skipTo = -1
                synchronized(lock) {
                    if (gen != playGeneration) return@setOnErrorListener true
                    releasePlayerLocked()
                    _currentTrack.value = null
                    _isPlaying.value = false
                    // Skip to the next track, if there is one.
                    if (index < playlist.lastIndex) skipTo = index + 1
                }
                if (skipTo >= 0) {
                    // playAt runs later on the main thread, after this callback has returned.
                    mainHandler.post { playAt(skipTo) }
                }
                true
            }
            player.setOnPreparedListener {
                synchronized(lock) {
                    // A stop or a newer playAt happened during preparation, so this player is
                    // discarded instead of started.
                    if (gen != playGeneration) {
                        if (mediaPlayer === player) mediaPlayer = null
                        safeRelease(player)
                        return@setOnPreparedListener
                    }
                    // currentTrack is published only after start succeeds; playAt relies on it to
                    // detect an already-loaded track.
                    mediaPlayer = player
                    prepared = true
                    try {
                        player.start()
                        _currentTrack.value = file
                        _isPlaying.value = true
                        Log.i(TAG, "playAt index=$index name=${file.name} gen=$gen")
                    } catch (e: Exception) {
                        Log.w(TAG, "start failed", e)
                        if (mediaPlayer === player) mediaPlayer = null
                        safeRelease(player)
                        _isPlaying.value = false
                    }
                }
            }
            // Final generation check before exposing the player; if a stop happened during setup,
            // the unpublished player is simply released.
            synchronized(lock) {
                if (gen != playGeneration) {
                    safeRelease(player)
                    return
                }
                mediaPlayer = player
            }
            // Preparation finishes asynchronously and continues in the prepared listener above.
            player.prepareAsync()
        } catch (e: Exception) {
            // Failures in focus, volume, data source or prepare end up here. State is cleared only
            // if this attempt is still current, so a newer track's state is not wiped.
            Log.w(TAG, "playAt failed", e)
            synchronized(lock) {
                if (gen == playGeneration) {
                    if (mediaPlayer === player) mediaPlayer = null
                    _currentTrack.value = null
                    _isPlaying.value = false
                }
            }
            safeRelease(player)
        }
    }

    /**
     * Caller holds the lock. Focus is requested again before starting, since a focus loss may be
     * what paused the player.
     */
    private fun resumeLocked() {
        val player = mediaPlayer ?: return
        try {
            requestFocus()
            player.start()
            _isPlaying.value = true
            Log.i(TAG, "resume")
        } catch (e: Exception) {
            Log.w(TAG, "resume failed", e)
        }
    }

    /**
     * Incrementing the generation first turns any in-flight prepare, completion or error callback
     * of the current player into a no-op.
     */
    private fun stopLocked(reason: String) {
        playGeneration++
        currentIndex = -1
        releasePlayerLocked()
        abandonFocus()
        _currentTrack.value = null
        _isPlaying.value = false
        Log.i(TAG, "stopped reason=$reason")
    }

    /**
     * Listeners are detached before stop, reset and release so those steps cannot fire callbacks.
     * Each step has its own try, so one failing step does not skip the later ones.
     */
    private fun releasePlayerLocked() {
        val player = mediaPlayer ?: return
        mediaPlayer = null
        prepared = false
        try {
            player.setOnCompletionListener(null)
        } catch (_: Exception) {
        }
        try {
            player.setOnPreparedListener(null)
        } catch (_: Exception) {
        }
        try {
            player.setOnErrorListener(null)
        } catch (_: Exception) {
        }
        try {
            if (player.isPlaying) player.stop()
        } catch (e: Exception) {
            Log.w(TAG, "releasePlayer stop failed", e)
        }
        try {
            player.reset()
        } catch (_: Exception) {
        }
        safeRelease(player)
    }

    /**
     * isPlaying can throw IllegalStateException when the player is in an invalid state; that case
     * counts as not playing.
     */
    private fun isPlayerPlayingLocked(): Boolean = try {
        mediaPlayer?.isPlaying == true
    } catch (_: Exception) {
        false
    }

    private fun safeRelease(player: MediaPlayer) {
        try {
            player.release()
        } catch (e: Exception) {
            Log.w(TAG, "release failed", e)
        }
    }

    /**
     * Acts only when the music stream is at 0. Example: max 15 gives 15 × 0.3 = 4.5, truncated to
     * 4, while max 3 gives 0 and is raised to 1. Flag 0 means no volume UI is shown.
     */
    private fun ensureAudibleVolume() {
        try {
            val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            if (max <= 0 || cur > 0) return
            val target = (max * 0.3f).toInt().coerceAtLeast(1)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
            Log.i(TAG, "volume was 0 → $target / $max")
        } catch (e: Exception) {
            Log.w(TAG, "ensureAudibleVolume failed", e)
        }
    }

    /**
     * Uses AudioFocusRequest on API 26+ and the deprecated stream-based call below that. The
     * request result is not checked, so playback proceeds even if focus is denied.
     */
    private fun requestFocus() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()
                    )
                    .setOnAudioFocusChangeListener(focusChangeListener)
                    .build()
                audioFocusRequest = req
                audioManager.requestAudioFocus(req)
            } else {
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(
                    focusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "requestFocus failed", e)
        }
    }

    /**
     * On API 26+ a stored request exists only if requestFocus ran, hence the null-safe call.
     */
    private fun abandonFocus() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
                audioFocusRequest = null
            } else {
                @Suppress("DEPRECATION")
                audioManager.abandonAudioFocus(focusChangeListener)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * The pause is posted to the main thread and done under the lock; with no player, or an
     * already paused one, it changes nothing.
     */
    private fun pauseFromFocus() {
        mainHandler.post {
            synchronized(lock) {
                val player = mediaPlayer ?: return@post
                try {
                    if (player.isPlaying) {
                        player.pause()
                        _isPlaying.value = false
                        Log.i(TAG, "pause focus_loss")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "pauseFromFocus failed", e)
                }
            }
        }
    }

    companion object {
        private const val TAG = "LapseMusic"

        @Volatile
        private var instance: MusicPlayerController? = null

        fun get(context: Context): MusicPlayerController {
            instance?.let { return it }
            synchronized(this) {
                instance?.let { return it }
                return MusicPlayerController(context.applicationContext).also { instance = it }
            }
        }
    }
}
