/*
 * Plays the media at a PhotoItem's uri in a muted, non-looping ExoPlayer and shows it through an
 * inflated PlayerView. A new player is built for each mediaId and released when that id changes or
 * the composable leaves. A player listener updates the remembered state (playing, ended, first
 * frame drawn) and reports the display size, while a polling loop reports progress from 0 to 1
 * during playback. Taps and the parent's bound toggle both go through togglePlay, which restarts
 * from zero once the end is reached, and a frame-zero thumbnail covers the view until the first
 * frame is drawn.
 */
package com.lorletia.swipenow.ui.swipe

import android.view.LayoutInflater
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.request.videoFrameMillis
import com.lorletia.swipenow.R
import com.lorletia.swipenow.domain.PhotoItem
import kotlinx.coroutines.delay

@Composable
fun SwipeVideoPlayer(
    photo: PhotoItem,
    onProgress: (Float) -> Unit,
    modifier: Modifier = Modifier,
    autoPlay: Boolean = true,
    showControls: Boolean = true,
    onBindTogglePlay: (((() -> Unit)?) -> Unit)? = null,
    onBindPause: (((() -> Unit)?) -> Unit)? = null,
    onDisplaySize: ((Int, Int) -> Unit)? = null,
) {
    val context = LocalContext.current
    // Each state value is keyed on mediaId, so a new item starts again as autoPlay, muted, not
    // ended and with no frame drawn.
    val isPlaying = remember(photo.mediaId) { mutableStateOf(autoPlay) }
    val isMuted = remember(photo.mediaId) { mutableStateOf(true) }
    val isEnded = remember(photo.mediaId) { mutableStateOf(false) }
    val isFirstFrameRendered = remember(photo.mediaId) { mutableStateOf(false) }
    // Volume 0 matches the initial muted state, and REPEAT_MODE_OFF lets playback reach
    // STATE_ENDED, the only place isEnded is set to true.
    val player = remember(photo.mediaId) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(photo.uri))
            prepare()
            playWhenReady = autoPlay
            volume = 0f
            repeatMode = Player.REPEAT_MODE_OFF
        }
    }

    // Keyed on player, so a mediaId change disposes the old effect and releases the old player
    // before the new one is watched.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) {
                    isEnded.value = true
                    isPlaying.value = false
                    // Pins progress to 1f because the polling loop stops once isPlaying turns
                    // false and may last have reported a smaller value.
                    onProgress(1f)
                }
            }

            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying.value = playing
            }

            override fun onRenderedFirstFrame() {
                isFirstFrameRendered.value = true
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // Sizes of zero are skipped, so callers never receive a zero dimension.
                if (videoSize.width <= 0 || videoSize.height <= 0) return
                // Swap dimensions when the frames still need a quarter turn
                val rotation = videoSize.unappliedRotationDegrees
                // Example: a 1920x1080 frame with 90 degrees of unapplied rotation is reported as
                // 1080x1920.
                val (width, height) = if (rotation == 90 || rotation == 270) {
                    videoSize.height to videoSize.width
                } else {
                    videoSize.width to videoSize.height
                }
                onDisplaySize?.invoke(width, height)
            }
        }
        player.addListener(listener)
        // The listener only reports later size changes, so a size the player already knows when
        // this effect runs is reported here with the same swap.
        val size = player.videoSize
        if (size.width > 0 && size.height > 0) {
            val rotation = size.unappliedRotationDegrees
            val (width, height) = if (rotation == 90 || rotation == 270) {
                size.height to size.width
            } else {
                size.width to size.height
            }
            onDisplaySize?.invoke(width, height)
        }
        onDispose {
            // runCatching keeps a failing pause from stopping the listener removal and release
            // that follow.
            player.runCatching {
                playWhenReady = false
                pause()
            }
            player.removeListener(listener)
            player.release()
        }
    }

    // Runs once at start and again on each mute toggle, mapping muted to volume 0 and unmuted to
    // 1.
    LaunchedEffect(isMuted.value) {
        player.volume = if (isMuted.value) 0f else 1f
    }

    // Also keyed on autoPlay, so when a caller switches autoPlay to true the ended flag is cleared
    // and playback starts.
    LaunchedEffect(autoPlay, photo.mediaId) {
        if (autoPlay) {
            isEnded.value = false
            player.playWhenReady = true
            player.play()
        }
    }

    LaunchedEffect(player, isPlaying.value) {
        while (isPlaying.value) {
            // An unknown or zero duration falls back to 1 so the division is always defined, and
            // the result is clamped; for example 2500 ms of 10000 ms reports 0.25.
            val duration = player.duration.takeIf { it > 0L } ?: 1L
            onProgress((player.currentPosition.toFloat() / duration).coerceIn(0f, 1f))
            // The loop re-checks isPlaying every 100 ms and is restarted each time that value
            // changes.
            delay(100)
        }
    }

    fun togglePlay() {
        // Either the ended flag or a position at or past a known duration counts as the end.
        val reachedEnd = isEnded.value || player.duration > 0L && player.currentPosition >= player.duration
        if (reachedEnd) {
            isEnded.value = false
            // Progress is reset to 0 before seeking so the caller does not keep showing a full bar
            // during the restart.
            onProgress(0f)
            player.seekTo(0L)
            player.play()
            return
        }

        // Uses the player's own isPlaying rather than the state value, which may lag behind the
        // player.
        if (player.isPlaying) {
            player.pause()
        } else {
            player.play()
        }
    }

    LaunchedEffect(player) {
        // Bound once per player, so each lambda captures that player; after a mediaId change the
        // parent receives new lambdas.
        onBindTogglePlay?.invoke { togglePlay() }
        onBindPause?.invoke {
            player.runCatching {
                playWhenReady = false
                pause()
            }
            // Set directly so the play button appears and the polling loop stops without waiting
            // for the listener.
            isPlaying.value = false
        }
    }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // The whole area toggles playback on tap, with no ripple.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { togglePlay() },
            contentAlignment = Alignment.TopStart,
        ) {
            AndroidView(
                factory = { viewContext ->
                    (LayoutInflater.from(viewContext)
                        .inflate(R.layout.swipe_player_view, null, false) as PlayerView)
                        .apply {
                            // The view takes neither clicks nor focus, leaving toggling to the
                            // Compose clickable around it.
                            isClickable = false
                            isFocusable = false
                            this.player = player
                        }
                },
                modifier = Modifier.fillMaxSize(),
                update = { view ->
                    if (view.player !== player) {
                        view.setPlayer(player)
                    }
                },
            )
            if (!isFirstFrameRendered.value) {
                // Coil decodes frame zero of the video as a placeholder, stretched with
                // FillBounds, and it is removed once the player draws its first frame.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(photo.uri)
                        .videoFrameMillis(0L)
                        .crossfade(false)
                        .build(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds,
                )
            }
            // Shown whenever playback is not running, which covers both paused and ended.
            if (showControls && !isPlaying.value) {
                Image(
                    painter = painterResource(R.drawable.icon_play),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(48.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .background(Color.Black.copy(alpha = 0.2f))
                        .clickable { togglePlay() }
                        .padding(10.dp),
                    contentScale = ContentScale.Fit,
                )
            }
        }

        if (showControls) {
            // Drawn after the tap area in the outer Box, so it sits above it; tapping only flips
            // isMuted, and the mute effect then sets the volume.
            Image(
                painter = painterResource(
                    if (isMuted.value) R.drawable.icon_sound_mute else R.drawable.icon_sound
                ),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(12.dp)
                    .size(width = 40.dp, height = 30.dp)
                    .clip(RoundedCornerShape(15.dp))
                    .background(Color.Black.copy(alpha = 0.2f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { isMuted.value = !isMuted.value }
                    .padding(6.dp),
                contentScale = ContentScale.Fit,
            )
        }
    }
}
