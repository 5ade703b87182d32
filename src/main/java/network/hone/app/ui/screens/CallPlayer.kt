/*
 * Fetches the reference bird-call recordings off the main thread, then plays them one at a time
 * through a single ExoPlayer that lives as long as the composable. The player's listener writes
 * Compose state (playing, buffering, duration, error), and that state drives the play button, the
 * slider and the labels, while a polling effect keeps the position current. Playback paths pause
 * SoundSensing before starting, and the pause, end, error and disposal paths resume it. A
 * recording is prepared lazily, on the first play or on skipping, and `prepared` remembers which
 * index is loaded so pressing play again does not reload it.
 */
package network.hone.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import network.hone.app.birds.BirdCalls
import network.hone.app.birds.CallResult
import network.hone.app.birds.XcRecording
import network.hone.app.sound.SoundSensing
import network.hone.app.ui.theme.honeTextDim
import network.hone.app.ui.theme.honeTextFaint

/**
 * "Its call": plays the reference calls for the bird [latin] one recording at a time,
 * with the recordist credit and links to the licence and the recording page.
 * Sound sensing is paused while a call plays.
 */
@Composable
fun CallPlayer(latin: String) {
    val ctx = LocalContext.current
    // Keyed on latin, so a new bird restarts this producer. Resetting to null first shows the
    // loading text instead of the previous bird's calls while the fetch runs on the IO dispatcher.
    val result by produceState<CallResult?>(null, latin) {
        value = null
        value = withContext(Dispatchers.IO) { BirdCalls.fetch(latin) }
    }
    // Keyed on latin, so each bird starts at its first recording.
    var i by remember(latin) { mutableIntStateOf(0) }
    var playing by remember { mutableStateOf(false) }
    // Buffering while playWhenReady is set shows a spinner instead of the play icon.
    var buffering by remember { mutableStateOf(false) }
    var pos by remember { mutableLongStateOf(0L) }
    var dur by remember { mutableLongStateOf(0L) }
    var err by remember { mutableStateOf<String?>(null) }
    // The -1 matches no index, so the first play after a bird change always prepares.
    var prepared by remember(latin) { mutableIntStateOf(-1) }
    val sound by SoundSensing.live.collectAsState()

    // Loads recording idx of list into the player and clears position, duration and error for it.
    // It never sets playWhenReady, so the callers decide whether the clip starts. idx must be a
    // valid index of list.
    fun prepare(idx: Int, list: List<XcRecording>, player: ExoPlayer) {
        val item = MediaItem.Builder()
            .setUri(Uri.parse(list[idx].fileUrl))
            .setCustomCacheKey(BirdCalls.cacheKey(list[idx]))
            .build()
        player.setMediaSource(
            ProgressiveMediaSource.Factory(BirdCalls.dataSource(ctx)).createMediaSource(item)
        )
        player.prepare()
        prepared = idx
        pos = 0L
        dur = 0L
        err = null
    }

    // Not keyed, so one player is reused across bird changes; the latin-keyed effect below stops
    // it instead of rebuilding it.
    val player = remember {
        ExoPlayer.Builder(ctx).build().also { p ->
            p.addListener(object : Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    playing = isPlaying
                    if (isPlaying) SoundSensing.pauseForPlayback()
                    // Only a clip that is no longer meant to play hands sensing back.
                    else if (!p.playWhenReady) SoundSensing.resumeAfterPlayback()
                }
                override fun onPlaybackStateChanged(state: Int) {
                    buffering = state == Player.STATE_BUFFERING
                    // When the duration is unknown the player reports a negative value, so
                    // clamping to 0 keeps the slider disabled and the text on the declared length.
                    if (state == Player.STATE_READY) dur = p.duration.coerceAtLeast(0)
                    // Clearing playWhenReady at the end makes the button show play again, and the
                    // next play click then seeks back to the start.
                    if (state == Player.STATE_ENDED) {
                        p.playWhenReady = false
                        SoundSensing.resumeAfterPlayback()
                    }
                }
                override fun onPlayerError(error: PlaybackException) {
                    // The message stays until prepare clears it, even across later plays of the
                    // same recording.
                    err = "could not play this recording"
                    p.playWhenReady = false
                    SoundSensing.resumeAfterPlayback()
                }
            })
        }
    }
    // Releasing here also hands sensing back, so leaving the screen mid-call does not leave
    // sensing paused.
    DisposableEffect(Unit) { onDispose { player.release(); SoundSensing.resumeAfterPlayback() } }
    // Another bird stops the call still playing; playWhenReady is dropped first so sensing is
    // handed back.
    LaunchedEffect(latin) { player.playWhenReady = false; player.stop() }
    // Poll the position only while playing, then take it once more when playback stops.
    LaunchedEffect(playing) {
        // Samples every 250 ms. A change of playing restarts this effect, so the loop ends and the
        // line after it records where playback stopped.
        while (playing) { pos = player.currentPosition; delay(250) }
        pos = player.currentPosition
    }

    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text("Its call", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        when (val r = result) {
            null -> Text("loading reference calls…",
                color = honeTextFaint, style = MaterialTheme.typography.labelSmall)
            is CallResult.Unavailable -> Text(r.reason,
                color = honeTextFaint, style = MaterialTheme.typography.labelSmall)
            is CallResult.Ok -> {
                val list = r.recordings
                // Clamps the shown index to the list; the play and next handlers still use i
                // itself.
                val idx = i.coerceIn(0, list.lastIndex)
                val rec = list[idx]
                Row(verticalAlignment = Alignment.CenterVertically) {
                    FilledIconButton(
                        modifier = Modifier.semantics {
                            contentDescription = if (playing) "Pause call" else "Play call"
                        },
                        onClick = {
                            if (player.isPlaying) {
                                player.playWhenReady = false
                                SoundSensing.resumeAfterPlayback()
                            } else {
                                SoundSensing.pauseForPlayback() // sensing paused before playback can start
                                // A prepare is needed only when the loaded index differs from i.
                                // After a bird change, for example, prepared is -1 and i is 0, so
                                // this loads recording 0.
                                if (prepared != i) prepare(i, list, player)
                                // Without this seek, a finished clip would stay at its end and not
                                // play again.
                                if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
                                player.playWhenReady = true
                            }
                        },
                    ) {
                        // The spinner only appears while the player is meant to play; buffering
                        // after a pause keeps the play icon.
                        if (buffering && player.playWhenReady)
                            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        else
                            Icon(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                                contentDescription = null)
                    }
                    // The thumb is pos as a fraction of dur. With pos 3000 and dur 12000 it sits
                    // at 0.25. Dragging to 0.5 sets pos to 6000 and seeks there at once, ahead of
                    // the next poll.
                    Slider(
                        value = if (dur > 0) (pos.toFloat() / dur).coerceIn(0f, 1f) else 0f,
                        onValueChange = { f ->
                            if (dur > 0) { pos = (f * dur).toLong(); player.seekTo(pos) }
                        },
                        modifier = Modifier.weight(1f).padding(horizontal = 6.dp),
                        enabled = dur > 0,
                    )
                    // Elapsed/total once the duration is known; before that the
                    // recording's declared length.
                    Text(
                        "${fmt(pos)}/" + (if (dur > 0) fmt(dur) else rec.length),
                        color = honeTextDim, style = MaterialTheme.typography.labelSmall,
                    )
                    // Cycles through the fetched recordings.
                    val singleOnly = list.size <= 1
                    // Wraps around: with 3 recordings, i = 2 becomes 0. The next recording is
                    // always prepared. playWhenReady is read before the switch, so a playing clip
                    // carries on with the next one and a paused one stays paused.
                    IconButton(
                        modifier = Modifier.semantics { contentDescription = "Next recording" },
                        enabled = !singleOnly,
                        onClick = {
                            val wasPlaying = player.playWhenReady
                            i = (i + 1) % list.size
                            prepare(i, list, player)
                            // Only auto-play if it was set to play before.
                            if (wasPlaying) {
                                SoundSensing.pauseForPlayback()
                                player.playWhenReady = true
                            }
                        },
                    ) { Icon(Icons.Filled.SkipNext, contentDescription = null) }
                }
                // Shows the one-based position, for example "2 of 5". Type and quality are
                // appended only when they are non-empty.
                Text(
                    "${i + 1} of ${list.size}" +
                        (if (rec.type.isNotEmpty()) " · ${rec.type}" else "") +
                        (if (rec.quality.isNotEmpty()) " · quality ${rec.quality}" else ""),
                    color = honeTextFaint, style = MaterialTheme.typography.labelSmall,
                )
                // The credit line is shown next to every recording, together with the note that
                // the audio is unmodified.
                Text("${rec.credit} · unmodified",
                    color = honeTextDim, style = MaterialTheme.typography.labelSmall)
                Row(verticalAlignment = Alignment.Top) {
                    Text("License",
                        Modifier.clickable { open(ctx, rec.licenseUrl) }
                            .padding(top = 2.dp, end = 12.dp, bottom = 2.dp),
                        color = MaterialTheme.colorScheme.primary,
                        textDecoration = TextDecoration.Underline,
                        style = MaterialTheme.typography.labelSmall)
                    // Links to the page of the shown recording; open passes on only https
                    // addresses.
                    Text("Recording page (xeno-canto)",
                        Modifier.clickable { open(ctx, rec.pageUrl) }.padding(vertical = 2.dp),
                        color = MaterialTheme.colorScheme.primary,
                        textDecoration = TextDecoration.Underline,
                        style = MaterialTheme.typography.labelSmall)
                }
                // Shown only after onPlayerError until the next prepare.
                err?.let { Text(it, color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelSmall) }
                // Follows SoundSensing.live, so the note appears or disappears as sensing is
                // turned on or off.
                if (sound.enabled) {
                    Text("Sound sensing pauses while a call plays.",
                        color = honeTextFaint, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/**
 * Any other scheme is ignored without a word. runCatching swallows failures such as no app being
 * able to handle the link, so a tap never crashes the screen.
 */
private fun open(ctx: Context, url: String) {
    if (url.startsWith("https://")) { // only https links are handed to the OS
        runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }
}

/** Formats milliseconds as m:ss. */
private fun fmt(ms: Long): String {
    // Truncates to whole seconds: 75,900 ms gives 75 s, which formats as "1:15".
    val s = ms / 1000
    return "%d:%02d".format(s / 60, s % 60)
}
