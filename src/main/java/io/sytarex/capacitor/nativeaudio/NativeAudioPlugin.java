/*
 * Plays long-form audio through a Media3 ExoPlayer and ties it to a media session, a media
 * notification, a foreground service, audio focus, native subtitle sync, loop ranges and
 * listening-time tracking, with a second ExoPlayer for short clips. A local narration runtime can
 * take over the same main player. While narrationActive() is true, playback commands go to
 * localTts, and the track's metadata, position, rate and media item are kept in the
 * narrationOriginal* fields until a "stop" event restores them. A main-looper Handler runs
 * timeSyncRunnable every 500 ms while playing; each tick emits timeSync, advances loop ranges and
 * moves subtitles. Shared state is changed on the UI thread, which is why calls hop there with
 * runOnUiThread. The static instance lets services reach the live plugin.
 */
package io.sytarex.capacitor.nativeaudio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * NativeAudio Plugin for Android.
 * Provides audio playback using Media3 (ExoPlayer) with
 * native lock-screen controls, background playback, and timeSync events.
 */
@CapacitorPlugin(name = "NativeAudio")
public class NativeAudioPlugin extends Plugin {

    private static final String TAG = "NativeAudio";
    /**
     * Channel id used both by createNotificationChannel and by every notification builder below;
     * they must stay equal or notifications on Android O+ have no channel to post to.
     */
    private static final String CHANNEL_ID = "native_audio_playback";
    /**
     * Period of timeSyncRunnable, which also sets how often loop ends and subtitle changes are
     * noticed. A loop end can therefore be passed by up to about 500 ms of media time, more at
     * rates above 1.
     */
    private static final long TIME_SYNC_INTERVAL_MS = 500;

    /** Static reference to the active plugin instance */
    private static NativeAudioPlugin instance;

    /** Latest native local narration state used by MediaSession. */
    private String narrationListeningId = "";
    /**
     * Copied from each "clip" event and echoed back by completeNarrationClip, so the runtime can
     * match an "ended" or "error" report to the clip it issued.
     */
    private String narrationClipSession = "";
    private long narrationClipGeneration = 0;
    /**
     * A null value marks that no snapshot of the interrupted track is held. The first "stopClip"
     * fills the narrationOriginal* fields and "stop" clears it, so the other fields below are
     * meaningful only while it is non-null.
     */
    private String narrationOriginalTitle = null;
    private String narrationOriginalArtist = "";
    private String narrationOriginalArtworkUrl = "";
    private Bitmap narrationOriginalArtwork = null;
    private float narrationOriginalRate = 1f;
    private long narrationOriginalDuration = 0;
    private MediaItem narrationOriginalItem = null;
    /**
     * Besides the snapshot, seek() writes here during narration, so a seek requested from JS takes
     * effect when "stop" restores the original item.
     */
    private long narrationOriginalPosition = 0;
    /**
     * Created lazily on the first localTts() call; until then narrationActive() is false and every
     * method takes its normal path.
     */
    private LocalTtsRuntime localTts;
    /**
     * Kept in step by handleOnResume/handleOnPause and sent to the runtime as "allowBoundary" when
     * a clip finishes.
     */
    private boolean narrationInForeground = true;

    /**
     * Static entry point for the service side; it does nothing when no plugin is loaded or after
     * handleOnDestroy cleared instance.
     */
    public static void toggleSubtitlesActionFromService() {
        if (instance != null) {
            instance.toggleSubtitlesAction();
        }
    }

    /**
     * Hands a notification button's media-button broadcast to the session, so it acts as the
     * session's own buttons do; nothing happens when no plugin or session exists.
     */
    public static void mediaButtonFromService(Intent intent) {
        if (instance != null && instance.mediaSession != null) {
            MediaButtonReceiver.handleIntent(instance.mediaSession, intent);
        }
    }

    // Media3 ExoPlayer
    private ExoPlayer player;
    /**
     * Separate player for short clips. It never touches the media session, audio focus or
     * notification, and it is released on natural end, stopShortAudio, the next playShortAudio, or
     * releasePlayer.
     */
    private ExoPlayer shortPlayer;
    /**
     * The playShortAudio call waiting for its clip's first READY or error. Each teardown of the
     * short player rejects it first, so its caller never hangs.
     */
    private PluginCall pendingShortAudioCall;

    // MediaSession for lock-screen / notification controls
    private MediaSessionCompat mediaSession;

    // Time sync via Handler
    private Handler timeSyncHandler;
    private Handler shortPlayerHandler;
    /**
     * Non-null only while an end-time poll is scheduled on shortPlayerHandler; each teardown path
     * removes and nulls it, so at most one poll is pending.
     */
    private Runnable shortPlayerEndRunnable;
    /**
     * Keeps startTimeSync from posting the runnable twice; it is cleared by stopTimeSync or by the
     * runnable itself when it finds the player not playing.
     */
    private boolean isTimeSyncRunning = false;

    // Loop range
    private boolean loopEnabled = false;
    /**
     * Loop bounds are in seconds, like the JS API, and are converted to milliseconds only when
     * seeking.
     */
    private double loopStart = 0;
    private double loopEnd = 0;
    /**
     * -1 means unlimited repeats; a positive count is decremented into loopRemainCount by
     * checkLoopRange.
     */
    private int loopTotalCount = -1;
    private int loopRemainCount = 0;
    private long loopGapMs = 2000;

    // Audio focus
    private AudioManager audioManager;
    private AudioFocusRequest audioFocusRequest;
    /**
     * During narration a full or transient loss interrupts the runtime and leaves the player
     * alone. Otherwise both losses pause, ducking drops volume to 0.3 and regaining focus restores
     * 1.0. Regaining focus does not resume a player that was paused.
     */
    private final AudioManager.OnAudioFocusChangeListener focusChangeListener = focusChange -> {
        if (narrationActive() && (focusChange == AudioManager.AUDIOFOCUS_LOSS || 
                                 focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)) {
            // Ducking is not intercepted here, so during narration it falls through to the switch
            // and lowers the shared player's volume.
            localTts.control("interrupt", null);
            return;
        }
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                if (player != null && player.isPlaying()) {
                    player.pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (player != null && player.isPlaying()) {
                    player.pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (player != null) {
                    player.setVolume(0.3f);
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (player != null) {
                    player.setVolume(1.0f);
                }
                break;
        }
    };

    @PluginMethod
    public void localTts(PluginCall call) {

        // Runs on the UI thread because the runtime's callback, applyNarrationEvent, drives the
        // player and media session. LinkageError is caught as well as Exception, so class-loading
        // or native-link failures while building the runtime reject the call instead of crashing.
        getActivity().runOnUiThread(() -> {
            try {
                // 首次调用时才创建本地语音运行时
                if (localTts == null) {
                    // applyNarrationEvent is passed as the runtime's event sink; every clip,
                    // pause, resume, rate and stop instruction reaches the player through it.
                    localTts = new LocalTtsRuntime(getContext(), this::applyNarrationEvent);
                }
                localTts.command(call);
            } catch (Exception | LinkageError e) {
                call.reject("本地语音初始化失败: " + e.getMessage());
            }
        });
    }

    private Bitmap nowPlayingArtworkBitmap = null;
    private String nowPlayingArtworkUrl = "";
    /**
     * Bumped by every setArtwork call and by releasePlayer; a download compares its captured value
     * against it and is dropped if anything newer happened meanwhile.
     */
    private long artworkGeneration = 0;

    /**
     * Created in load(); the plugin methods and event handlers that use it assume load() has
     * already run.
     */
    private ListeningTimeTracker listeningTimeTracker;

    /**
     * Publishes title, artist, duration and artwork to the media session. Unlike
     * updateNativeSubtitleText it does not fall back to the player's duration, so a zero
     * nowPlayingDurationMs is published as zero.
     */
    private void updateNowPlayingMetadata() {
        if (mediaSession == null) return;
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, nowPlayingTitle)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, nowPlayingArtist)
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, nowPlayingDurationMs);
        if (nowPlayingArtworkBitmap != null) {
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, nowPlayingArtworkBitmap);
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, nowPlayingArtworkBitmap);
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, nowPlayingArtworkBitmap);
        }
        mediaSession.setMetadata(metadataBuilder.build());
    }
    /**
     * Tells the runtime a clip ended or failed, using the session and generation saved from the
     * last "clip" event. Callers reach it only when narrationActive() is true, so localTts is
     * non-null; JSON errors are swallowed.
     */
    private void completeNarrationClip(String reason) {
        try {
            localTts.run(new JSONObject()
                    .put("action", reason)
                    .put("sessionId", narrationClipSession)
                    .put("generation", narrationClipGeneration)
                    .put("allowBoundary", narrationInForeground));
        } catch (Exception ignored) {}
    }

    private boolean narrationActive() {
        return localTts != null && localTts.active();
    }

    /**
     * Handles every event from the runtime in two independent steps: events carrying "state"
     * adjust the wake lock and foreground service, then "kind" selects a player action. The event
     * is always forwarded to JS as localTtsEvent at the end, whatever branch ran.
     */
    private void applyNarrationEvent(JSObject event) {
        String kind = event.optString("kind");
        if (event.has("state")) {
            // Playback counts as held only when the runtime is active and its state is playing,
            // buffering or waiting; any other state, such as paused, releases the wake lock.
            boolean heldPlayback = event.optBoolean("active")
                && (event.optString("state").equals("playing")
                    || event.optString("state").equals("buffering")
                    || event.optString("state").equals("waiting"));
            // Created once, and not reference counted, so repeated acquire calls need no matching
            // releases and a single release frees it.
            if (narrationWakeLock == null) {
                PowerManager power = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                narrationWakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "jalremex:localSpeech");
                narrationWakeLock.setReferenceCounted(false);
            }
            if (heldPlayback && !narrationWakeLock.isHeld()) narrationWakeLock.acquire();
            else if (!heldPlayback && narrationWakeLock.isHeld()) narrationWakeLock.release();
            // Starts the foreground service once per narration; the flag is reset only by a "stop"
            // event.
            if (heldPlayback && !narrationServiceStarted) {
                if (mediaSession == null) setupMediaSession();
                startForegroundService();
                narrationServiceStarted = true;
            }
        }
        if (kind.equals("clip")) {
            narrationClipSession = event.optString("sessionId");
            narrationClipGeneration = event.optLong("generation");
            // When narration starts before any load() there is no player, so a plain one is built
            // without the cache factory. It gets listeners with error reporting on, and those
            // listeners route its end and error back through completeNarrationClip.
            if (player == null) {
                player = new ExoPlayer.Builder(getContext()).build();
                setupPlayerListeners(true);
            }
            // Offset arrives in seconds and is clamped at zero: an offset of 1.25 starts the file
            // at 1250 ms, and a negative offset starts it at 0.
            player.setMediaItem(MediaItem.fromUri(Uri.fromFile(new File(event.optString("path")))), Math.max(0, (long) (event.optDouble("offset") * 1000)));
            player.setPlaybackSpeed((float) event.optDouble("rate", 1));
            player.prepare();
            if (mediaSession == null) setupMediaSession();
            // Overwrites the nowPlaying fields with the clip's title, duration, artwork and text;
            // the interrupted track's values survive only in the snapshot taken by "stopClip".
            updateNarrationPresentation(event);
            // Focus is requested and the service started only when the event asks to play;
            // otherwise the clip is prepared paused.
            if (event.optBoolean("play")) { requestAudioFocus(); player.play(); startForegroundService(); }
            updateNotification();
        } else if (kind.equals("pause") && player != null) player.pause();
        else if (kind.equals("resume") && player != null) { requestAudioFocus(); player.play(); startForegroundService(); }
        else if (kind.equals("rate") && player != null) player.setPlaybackSpeed((float) event.optDouble("rate", 1));
        else if (kind.equals("stopClip")) {
            // Only the first "stopClip" of a narration snapshots the current track, so later ones
            // cannot overwrite it with narration values. The tracker session of the original track
            // is closed at the same moment.
            if (narrationOriginalTitle == null) {
                narrationOriginalTitle = nowPlayingTitle;
                narrationOriginalArtist = nowPlayingArtist;
                narrationOriginalArtworkUrl = nowPlayingArtworkUrl;
                narrationOriginalArtwork = nowPlayingArtworkBitmap;
                narrationOriginalRate = player == null ? 1 : player.getPlaybackParameters().speed;
                narrationOriginalDuration = nowPlayingDurationMs;
                narrationOriginalItem = player == null ? null : player.getCurrentMediaItem();
                narrationOriginalPosition = player == null ? 0 : player.getCurrentPosition();
                listeningTimeTracker.closeSession();
            }
            // Pausing before presenting the narration keeps the original audio from sounding under
            // the speech.
            if (player != null) player.pause();
            updateNarrationPresentation(event);
            String sessionId = event.optString("sessionId");
            // A new tracker session starts only when the narration's sessionId changes. Its id
            // gets a "local-" prefix and its date is yyyy-MM-dd in the default time zone;
            // Locale.US keeps the digits ASCII.
            if (!sessionId.equals(narrationListeningId)) {
                TimeZone timezone = TimeZone.getDefault();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                dateFormat.setTimeZone(timezone);
                listeningTimeTracker.startSession("local-" + sessionId, event.optString("ownerId"), event.optLong("courseId"), event.optString("mediaId"), dateFormat.format(new Date()), timezone.getID());
                narrationListeningId = sessionId;
            }
        } else if (kind.equals("stop")) {
            // Resets narrationServiceStarted so the next narration starts the foreground service
            // again.
            narrationServiceStarted = false;
            listeningTimeTracker.closeSession();
            narrationListeningId = "";
            if (narrationOriginalTitle != null) {
                if (player != null) {
                    player.pause();
                    // Puts the interrupted item back at its saved position and prepares it paused.
                    // With no saved item the player is emptied so no narration clip lingers.
                    if (narrationOriginalItem != null) { player.setMediaItem(narrationOriginalItem, narrationOriginalPosition); player.prepare(); }
                    else player.clearMediaItems();
                    player.setPlaybackSpeed(narrationOriginalRate);
                }
                nowPlayingDurationMs = narrationOriginalDuration;
                nowPlayingTitle = narrationOriginalTitle; nowPlayingArtist = narrationOriginalArtist;
                setArtwork(narrationOriginalArtworkUrl, narrationOriginalArtwork);
            }
            // Dropping the snapshot lets the next narration take a fresh one. The subtitle index
            // reset forces updateSubtitleFromNative to search again instead of trusting the old
            // index.
            narrationOriginalTitle = null; narrationOriginalItem = null; narrationOriginalArtwork = null; currentSubtitleIndex = -1;
            // nowPlayingArtist holds subtitle text at this point, so the floating window shows it
            // when present and falls back to the title.
            FloatingLyricsService.updateText(nowPlayingArtist.isEmpty() ? nowPlayingTitle : nowPlayingArtist);
            stopForegroundService();
            updateNowPlayingMetadata();
            updateNotification();
            }
        notifyListeners("localTtsEvent", event);
    }

    @Override
    public void load() {
        // Handlers are bound to the main looper so their runnables run on the thread that owns the
        // players and media session.
        instance = this;
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        timeSyncHandler = new Handler(Looper.getMainLooper());
        shortPlayerHandler = new Handler(Looper.getMainLooper());
        listeningTimeTracker = new ListeningTimeTracker(getContext());
        createNotificationChannel();
    }

    /**
     * Turns a Capacitor file URL back into a file path by taking everything after the marker,
     * URL-decoding it and prefixing "/". For example ".../_capacitor_file_/storage/a%20b.mp3"
     * becomes the file "/storage/a b.mp3". A bare absolute path becomes a file URI, and anything
     * else is parsed as is.
     */
    private Uri mediaUri(String src) {
        int filesystemIndex = src.indexOf("/_capacitor_file_/");
        if (filesystemIndex >= 0) {
            String encodedPath = src.substring(filesystemIndex + "/_capacitor_file_/".length());
            return Uri.fromFile(new File("/" + Uri.decode(encodedPath)));
        } else if (src.startsWith("/")) {
            return Uri.fromFile(new File(src));
        }
        return Uri.parse(src);
    }

    // ========================================
    // Core Playback Methods
    // ========================================

    @PluginMethod
    public void load(PluginCall call) {
        String src = call.getString("src", "");
        boolean autoPlay = call.getBoolean("autoPlay", false);
        Double startTime = call.getDouble("startTime");
        Double endTime = call.getDouble("endTime");

        if (src == null || src.isEmpty()) {
            call.reject("src is required");
            return;
        }

        getActivity().runOnUiThread(() -> {
            try {
                // Stops any narration before the swap, because the narration runtime shares this
                // player.
                if (narrationActive()) localTts.control("stop", null);
                // Also rejects an earlier pending load and drops the media session and short
                // player, which is why setupMediaSession is called again below.
                releasePlayer();

                CacheDataSource.Factory cacheDataSourceFactory = AudioCacheManager.getCacheDataSourceFactory(getContext());
                DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(getContext())
                    .setDataSourceFactory(cacheDataSourceFactory);

                player = new ExoPlayer.Builder(getContext())
                        .setMediaSourceFactory(mediaSourceFactory)
                        .build();
                // Set before the listeners are attached and the item is prepared, so a fast READY
                // or error still finds the call to settle.
                this.pendingLoadCall = call;
                setupPlayerListeners(call.getBoolean("reportPlaybackErrors", false));

                MediaItem.Builder mediaItemBuilder = new MediaItem.Builder()
                    .setUri(mediaUri(src));

                String cacheKey = call.getString("cacheKey");
                if (cacheKey != null && !cacheKey.isEmpty()) {
                    mediaItemBuilder.setCustomCacheKey(cacheKey);
                }

                // 原生分段播放支持 (ClippingConfiguration)
                if (startTime != null && endTime != null && Double.isFinite(startTime) && Double.isFinite(endTime) &&
                    startTime >= 0 && endTime > startTime) {
                    mediaItemBuilder.setClippingConfiguration(
                        new MediaItem.ClippingConfiguration.Builder()
                            .setStartPositionMs((long) (startTime * 1000))
                            .setEndPositionMs((long) (endTime * 1000))
                            .build()
                    );
                    Log.d(TAG, "Native clipping enabled: " + startTime + " - " + endTime);
                }

                MediaItem mediaItem = mediaItemBuilder.build();

                player.setMediaItem(mediaItem);
                player.prepare();

                setupMediaSession();

                if (autoPlay) {
                    requestAudioFocus();
                    player.play();
                }

                // Reports "loading" at once; "paused" or "playing" follow from the listeners when
                // the player becomes ready.
                notifyState("loading");
            } catch (Exception e) {
                // Cleared before rejecting so a later listener callback cannot settle the same
                // call a second time.
                this.pendingLoadCall = null;
                Log.e(TAG, "load error", e);
                call.reject("Failed to load audio: " + e.getMessage());
            }
        });
    }

    @PluginMethod
    public void play(PluginCall call) {
        // During narration play resumes the speech and never touches the interrupted track.
        if (narrationActive()) {
            getActivity().runOnUiThread(() -> { localTts.control("resume", null); call.resolve(); });
            return;
        }
        if (player == null) {
            call.reject("No audio loaded");
            return;
        }

        getActivity().runOnUiThread(() -> {
            // After stop(), player.stop() leaves the player in STATE_IDLE, so play is rejected
            // until load() is called again; a player in error is rejected the same way.
            if (player == null || player.getPlayerError() != null || player.getPlaybackState() == Player.STATE_IDLE) {
                call.reject("Audio is not ready; reload the source before playing");
                return;
            }
            requestAudioFocus();
            // Playing from STATE_ENDED restarts from 0, because play() alone would stay at the
            // end.
            if (player.getPlaybackState() == Player.STATE_ENDED) {
                player.seekTo(0);
            }
            player.play();
            startTimeSync();
            startForegroundService();
            updateNotification();
            call.resolve();
        });
    }

    @PluginMethod
    public void pause(PluginCall call) {
        if (narrationActive()) {
            getActivity().runOnUiThread(() -> { localTts.control("pause", null); call.resolve(); });
            return;
        }
        if (player == null) {
            call.reject("No audio loaded");
            return;
        }

        // Checked again on the UI thread, since a releasePlayer queued ahead of this runnable
        // leaves player null when it runs.
        getActivity().runOnUiThread(() -> {
            if (player == null) { call.reject("No audio loaded"); return; }
            player.pause();
            stopTimeSync();
            updateNotification();
            call.resolve();
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        if (narrationActive()) {
            getActivity().runOnUiThread(() -> { localTts.control("stop", null); call.resolve(); });
            return;
        }

        // Focus, service and time sync are dropped before stopping. player.stop() moves the player
        // to IDLE and keeps its item, so play() then rejects until the next load.
        getActivity().runOnUiThread(() -> {
            stopTimeSync();
            abandonAudioFocus();
            stopForegroundService();
            if (player != null) {
                player.stop();
                player.seekTo(0);
            }
            notifyState("idle");
            call.resolve();
        });
    }

    @PluginMethod
    public void seek(PluginCall call) {
        double time = call.getDouble("time", 0.0);
        if (player == null) {
            call.reject("No audio loaded");
            return;
        }

        getActivity().runOnUiThread(() -> {
            if (player == null) { call.reject("No audio loaded"); return; }
            // During narration the seek only moves the saved position, which "stop" applies when
            // it restores the original item. The call still needs a player, so it rejects before
            // any load or clip.
            if (narrationActive()) {
                narrationOriginalPosition = Math.max(0, (long) (time * 1000));
                call.resolve();
            } else {
                player.seekTo((long) (time * 1000));
                // Emits timeSync and refreshes the subtitle at once, so the UI does not wait up to
                // one tick to reflect the jump.
                sendTimeSyncEvent();
                updateSubtitleFromNative();
                call.resolve();
            }
        });
    }

    @PluginMethod
    public void setRate(PluginCall call) {
        float rate = call.getFloat("rate", 1.0f);
        if (player == null) {
            call.reject("No audio loaded");
            return;
        }

        getActivity().runOnUiThread(() -> {
            if (player == null) { call.reject("No audio loaded"); return; }
            // During narration the rate is stored for restoration only, because the player is
            // running the speech clip at the runtime's rate.
            if (narrationActive()) { narrationOriginalRate = rate; call.resolve(); }
            else {
            player.setPlaybackParameters(new PlaybackParameters(rate));
            call.resolve();
            }
        });
    }

    @PluginMethod
    public void setVolume(PluginCall call) {
        float volume = call.getFloat("volume", 1.0f);
        if (player == null) {
            call.reject("No audio loaded");
            return;
        }

        getActivity().runOnUiThread(() -> {
            if (player == null) { call.reject("No audio loaded"); return; }
            // There is no narration branch, so the volume applies to whatever item the shared
            // player holds, a narration clip included.
            player.setVolume(volume);
            call.resolve();
        });
    }

    @PluginMethod
    public void getCurrentTime(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (player == null) {
                call.reject("No audio loaded");
                return;
            }

            JSObject result = new JSObject();
            // During narration this reports the saved position of the interrupted track, not the
            // clip's, so JS keeps seeing its own timeline.
            result.put("time", (narrationActive() ? narrationOriginalPosition : player.getCurrentPosition()) / 1000.0);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void getDuration(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (player == null) {
                call.reject("No audio loaded");
                return;
            }

            long durationMs = narrationActive() ? narrationOriginalDuration : player.getDuration();
            JSObject result = new JSObject();
            // ExoPlayer returns a negative unset value before the duration is known; anything not
            // positive is reported as 0.0.
            result.put("duration", durationMs > 0 ? durationMs / 1000.0 : 0.0);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void getState(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            JSObject result = new JSObject();
            // The interrupted track is always described as paused while narration runs, whatever
            // the clip is doing.
            result.put("state", narrationActive() ? "paused" : getCurrentState());
            call.resolve(result);
        });
    }

    @PluginMethod
    public void startListeningSession(PluginCall call) {
        try {
            String sessionId = call.getString("sessionId", "");
            String ownerId = call.getString("ownerId", "");
            // 从原始 JSONObject 读取 courseId，保留完整的长整数
            long courseId = call.getData().optLong("courseId", 0L);
            String mediaId = call.getString("mediaId", "");
            String localDate = call.getString("localDate", "");
            String timezone = call.getString("timezone", "");
            // All six context values are required and courseId must be positive; a missing or
            // blank one rejects without touching the tracker.
            if (sessionId.isEmpty() || ownerId.isEmpty() || courseId <= 0 || mediaId.isEmpty() || localDate.isEmpty() || timezone.isEmpty()) {
                call.reject("Invalid listening session context");
                return;
            }
            // The tracker decides the session id, and JS must use the returned one, not the id it
            // sent, for later checkpoint calls.
            String resolvedSessionId = listeningTimeTracker.startSession(sessionId, ownerId, courseId, mediaId, localDate, timezone);
            JSObject result = new JSObject();
            result.put("sessionId", resolvedSessionId);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Failed to start listening session", e);
        }
    }

    @PluginMethod
    public void setListeningAppForeground(PluginCall call) {
        Boolean foreground = call.getBoolean("foreground");
        if (foreground == null) {
            call.reject("foreground is required");
            return;
        }
        // Explicit override from JS; handleOnResume and handleOnPause also feed the same flag.
        listeningTimeTracker.setAppForeground(foreground);
        call.resolve();
    }

    @PluginMethod
    public void getListeningCheckpoints(PluginCall call) {
        JSObject result = new JSObject();
        result.put("checkpoints", listeningTimeTracker.getCheckpoints());
        call.resolve(result);
    }

    @PluginMethod
    public void ackListeningCheckpoint(PluginCall call) {
        // 从原始 JSONObject 读取 accumulatedMs，保留完整的长整数
        listeningTimeTracker.acknowledge(call.getString("sessionId", ""), call.getData().optLong("accumulatedMs", 0L));
        call.resolve();
    }

    @PluginMethod
    public void discardListeningCheckpoint(PluginCall call) {
        listeningTimeTracker.discard(call.getString("sessionId", ""));
        call.resolve();
    }

    @PluginMethod
    public void closeListeningSession(PluginCall call) {
        listeningTimeTracker.closeSession();
        call.resolve();
    }

    @PluginMethod
    public void setNowPlayingInfo(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // While narrating, only the snapshot is updated. The cached artwork bitmap is dropped
            // just when the URL changed, so "stop" knows whether it must download again.
            if (narrationActive()) {
                // 朗读期间只记录原曲信息，朗读结束后恢复
                narrationOriginalTitle = call.getString("title", "");
                narrationOriginalArtist = call.getString("artist", "");
                // Duration arrives in seconds; 0 or a missing value is kept as 0 ms here, unlike
                // the normal path below.
                narrationOriginalDuration = (long) (call.getDouble("duration", 0.0) * 1000);
                String artworkUrl = call.getString("artworkUrl", "");
                if (!artworkUrl.equals(narrationOriginalArtworkUrl)) {
                    narrationOriginalArtwork = null;
                }
                narrationOriginalArtworkUrl = artworkUrl;
                call.resolve();
                return;
            }
            nowPlayingTitle = call.getString("title", "");
            nowPlayingArtist = call.getString("artist", "");
            nowPlayingDurationMs = (long) (call.getDouble("duration", 0.0) * 1000);
            // When JS sends no positive duration, the player's known duration is used instead, so
            // the lock screen still gets a progress bar.
            if (nowPlayingDurationMs <= 0 && player != null && player.getDuration() > 0) {
                nowPlayingDurationMs = player.getDuration();
            }
            // A null bitmap makes setArtwork download the URL unless it is the one already shown.
            setArtwork(call.getString("artworkUrl", ""), null);
            updateNowPlayingMetadata();
            updateNotification();
            // The floating window shows the artist line when present, which during subtitle sync
            // is the current subtitle, and otherwise the title.
            FloatingLyricsService.updateText(nowPlayingArtist.isEmpty() ? nowPlayingTitle : nowPlayingArtist);
            call.resolve();
        });
    }

    @PluginMethod
    public void setListeningPracticeConfig(PluginCall call) {
        // Accepts the configuration and resolves without storing anything;
        // clearListeningPracticeConfig below does the same.
        call.resolve();
    }

    @PluginMethod
    public void clearListeningPracticeConfig(PluginCall call) {
        call.resolve();
    }

    // 状态
    private boolean narrationServiceStarted = false;
    private String nowPlayingTitle = "";
    private String nowPlayingArtist = "";
    private long nowPlayingDurationMs = 0;
    private PluginCall pendingLoadCall;

    // Subtitle (native sync)
    static class SubtitleEntry {
        final String text;
        final double startTime;
        final double endTime;
        SubtitleEntry(String text, double startTime, double endTime) {
            this.text = text;
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }
    /**
     * Always sorted by start time and holding only cues with end after start. It is replaced
     * wholesale, never changed in place, so the binary search can rely on its order.
     */
    private List<SubtitleEntry> subtitleEntries = new ArrayList<>();
    /**
     * -1 means no cue is shown; any reset forces the next sync to search the whole list.
     */
    private int currentSubtitleIndex = -1;

    // Time sync Runnable
    private final Runnable timeSyncRunnable = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlaying()) {
                sendTimeSyncEvent();
                if (!narrationActive()) {
                    checkLoopRange();
                    updateSubtitleFromNative();
                }
                // A loop gap's pause in checkLoopRange stops time sync; this chain then ends here,
                // and the play after the gap starts a new one.
                if (isTimeSyncRunning) timeSyncHandler.postDelayed(this, TIME_SYNC_INTERVAL_MS);
            } else {
                isTimeSyncRunning = false;
            }
        }
    };

    /**
     * Passing a bitmap shows it at once with no download; a URL already shown with no new bitmap
     * is a no-op. Otherwise the bitmap is cleared and the image is fetched on a background thread
     * with 10 s connect and read timeouts.
     */
    private void setArtwork(String url, Bitmap bitmap) {
        if (url == null) url = "";
        if (url.equals(nowPlayingArtworkUrl) && bitmap == null) return;
        // Captured so a late download can tell it was overtaken. If A is requested and then B, A's
        // result carries generation 1 while the field reads 2, and it is discarded.
        final long generation = ++artworkGeneration;
        nowPlayingArtworkUrl = url;
        nowPlayingArtworkBitmap = bitmap;
        if (!url.isEmpty() && bitmap == null) {
            final String requestUrl = url;
            new Thread(() -> {
                try {
                    URL artworkUrl = new URL(requestUrl);
                    HttpURLConnection conn = (HttpURLConnection) artworkUrl.openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    try (InputStream input = conn.getInputStream()) {
                        Bitmap downloadedBitmap = BitmapFactory.decodeStream(input);
    
                        // A stream that does not decode yields null and is ignored, leaving the
                        // bitmap empty; network failures are only logged below.
                        if (downloadedBitmap != null) {
                            getActivity().runOnUiThread(() -> {
                                // Checks both generation and URL on the UI thread, where the
                                // fields are written, before the bitmap is installed and metadata
                                // and notification are refreshed.
                                if (generation != artworkGeneration || !requestUrl.equals(nowPlayingArtworkUrl)) return;
                                nowPlayingArtworkBitmap = downloadedBitmap;
                                updateNowPlayingMetadata();
                                updateNotification();
                            });
                        }
                    } finally {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Failed to load artwork", e);
                }
            }).start();
        }
    }

    /**
     * Fills the nowPlaying fields from a narration event, with a fixed default title when none is
     * given. A missing duration reads as NaN, which Java casts to 0 ms, and the event text becomes
     * the artist line through updateNativeSubtitleText.
     */
    private void updateNarrationPresentation(JSObject data) {
        nowPlayingTitle = data.optString("title", "朗读原文");
        nowPlayingDurationMs = (long) (data.optDouble("duration") * 1000);
        setArtwork(data.optString("artworkUrl"), null);
        updateNativeSubtitleText(data.optString("text"));
    }

    // Loop Range Control

    @PluginMethod
    public void setLoopRange(PluginCall call) {
        loopStart = call.getDouble("start", 0.0);
        loopEnd = call.getDouble("end", 0.0);

        // 区分 null (无限次) 和具体值
        Integer totalCount = call.getInt("totalCount");
        // With totalCount 3, reaching the end drops the remaining count to 2 and 1 with restarts,
        // then to 0, which disables the loop: three passes in all. A count of 0 is not positive,
        // so it loops without limit and reports remainCount 0.
        loopTotalCount = (totalCount != null) ? totalCount : -1;
        loopRemainCount = loopTotalCount;

        loopGapMs = call.getInt("gapMs", 2000);
        loopEnabled = true;

        Log.d(TAG, "setLoopRange: " + loopStart + " - " + loopEnd + ", count=" + loopTotalCount);
        call.resolve();
    }

    @PluginMethod
    public void clearLoopRange(PluginCall call) {
        // A gap restart already scheduled checks this flag, so clearing during the gap cancels the
        // seek but leaves the player paused.
        loopEnabled = false;
        call.resolve();
    }

    // ========================================
    // Floating Lyrics Capability
    // ========================================

    @PluginMethod
    public void checkFloatingPermission(PluginCall call) {
        JSObject result = new JSObject();
        result.put("granted", Settings.canDrawOverlays(getContext()));
        call.resolve(result);
    }

    @PluginMethod
    public void requestFloatingPermission(PluginCall call) {
        // Opens the system overlay settings and resolves at once without waiting for the user; JS
        // must call checkFloatingPermission again afterwards.
        if (!Settings.canDrawOverlays(getContext())) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
        call.resolve();
    }

    @PluginMethod
    public void toggleFloatingLyrics(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // A running service instance decides the direction: it is stopped if present, or
            // started only when overlay permission is granted.
            if (FloatingLyricsService.getInstance() != null) {
                Intent intent = new Intent(getContext(), FloatingLyricsService.class);
                getContext().stopService(intent);
                JSObject result = new JSObject();
                result.put("enabled", false);
                call.resolve(result);
            } else {
                if (!Settings.canDrawOverlays(getContext())) {
                    call.reject("Permission not granted to display over other apps.");
                    return;
                }
                Intent intent = new Intent(getContext(), FloatingLyricsService.class);
                getContext().startService(intent);
                // Seeds the new window with the current artist line, usually the subtitle text, or
                // the title, so it isn't blank until the next subtitle change.
                if (!nowPlayingArtist.isEmpty()) {
                    FloatingLyricsService.updateText(nowPlayingArtist);
                } else if (!nowPlayingTitle.isEmpty()) {
                    FloatingLyricsService.updateText(nowPlayingTitle);
                }
                JSObject result = new JSObject();
                result.put("enabled", true);
                call.resolve(result);
            }
        });
    }

    @PluginMethod
    public void isFloatingLyricsActive(PluginCall call) {
        JSObject result = new JSObject();
        result.put("active", FloatingLyricsService.getInstance() != null);
        call.resolve(result);
    }

    /**
     * Called from the service side; events are dropped when no plugin instance is loaded. The
     * service has just been created or destroyed, so the lock-screen custom action and the
     * notification's subtitle button are rebuilt here with the label for the new on or off state.
     */
    public static void onFloatingLyricsStateChanged(boolean active) {
        if (instance != null) {
            JSObject data = new JSObject();
            data.put("active", active);
            instance.notifyListeners("floatingLyricsStateChange", data);
            instance.updatePlaybackState();
            instance.updateNotification();
        }
    }

    // ========================================
    // setSubtitleData / clearSubtitleData
    // ========================================

    @PluginMethod
    public void setSubtitleData(PluginCall call) {
        try {
            // A missing or non-array "entries" throws and rejects the call, leaving the previous
            // cues in place.
            JSONArray entriesArray = call.getData().getJSONArray("entries");
            List<SubtitleEntry> validEntries = new ArrayList<>();
            int ignored = 0;

            for (int i = 0; i < entriesArray.length(); i++) {
                JSONObject obj = entriesArray.getJSONObject(i);
                String text = obj.optString("text", "");
                double start = obj.optDouble("start", 0);
                double end = obj.optDouble("end", 0);
                // Cues with end not after start are skipped and counted; a cue missing both times
                // reads as 0 to 0 and is skipped too.
                if (end <= start) {
                    ignored++;
                    continue;
                }
                validEntries.add(new SubtitleEntry(text, start, end));
            }

            // Sorting restores the order the binary search needs, whatever order JS sent.
            validEntries.sort((a, b) -> Double.compare(a.startTime, b.startTime));

            Log.d(TAG, "setSubtitleData: loaded " + validEntries.size() + " entries (ignored " + ignored + " invalid entries)");
            // Swapped on the UI thread, where the time-sync tick reads the list and index.
            getActivity().runOnUiThread(() -> {
                subtitleEntries = validEntries;
                // The old index may point into a list of a different size, so it is reset and the
                // next tick searches afresh.
                currentSubtitleIndex = -1;
                call.resolve();
            });
        } catch (Exception e) {
            Log.e(TAG, "setSubtitleData error", e);
            call.reject("Failed to set subtitle data: " + e.getMessage());
        }
    }

    @PluginMethod
    public void clearSubtitleData(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            subtitleEntries = new ArrayList<>();
            currentSubtitleIndex = -1;
            call.resolve();
        });
    }

    // ========================================
    // Short Audio
    // ========================================

    @PluginMethod
    public void playShortAudio(PluginCall call) {
        String src = call.getString("src", "");
        if (src == null || src.isEmpty()) {
            call.reject("src is required");
            return;
        }
        Double startTime = call.getDouble("startTime");
        Double endTime = call.getDouble("endTime");

        // The call is settled exactly once by the listener: resolved on the first READY or
        // rejected on the first error, or rejected here if setup throws or the clip is torn down
        // before either.
        getActivity().runOnUiThread(() -> {
            try {
                // 清理之前的短音频播放器
                if (shortPlayerEndRunnable != null) {
                    shortPlayerHandler.removeCallbacks(shortPlayerEndRunnable);
                    shortPlayerEndRunnable = null;
                }
                rejectPendingShortAudio();
                if (shortPlayer != null) {
                    shortPlayer.stop();
                    shortPlayer.release();
                    shortPlayer = null;
                }

                // shortPlayer 也走 CacheDataSource,和 player 共享缓存池
                CacheDataSource.Factory cacheDataSourceFactory = AudioCacheManager.getCacheDataSourceFactory(getContext());
                DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(getContext())
                    .setDataSourceFactory(cacheDataSourceFactory);

                shortPlayer = new ExoPlayer.Builder(getContext())
                        .setMediaSourceFactory(mediaSourceFactory)
                        .build();

                // A one-element array so the anonymous listener can flip the flag; it keeps a
                // later error from rejecting an already resolved call.
                final boolean[] resolved = {false};
                pendingShortAudioCall = call;
                shortPlayer.addListener(new Player.Listener() {
                    @Override
                    public void onPlaybackStateChanged(int playbackState) {
                        if (playbackState == Player.STATE_READY && !resolved[0]) {
                            resolved[0] = true;
                            pendingShortAudioCall = null;
                            call.resolve();
                        } else if (playbackState == Player.STATE_ENDED) {
                            // Posted instead of done inline, so the release happens after this
                            // listener callback returns; the null check covers a stop or new clip
                            // landing first.
                            getActivity().runOnUiThread(() -> {
                                if (shortPlayerEndRunnable != null) {
                                    shortPlayerHandler.removeCallbacks(shortPlayerEndRunnable);
                                    shortPlayerEndRunnable = null;
                                }
                                if (shortPlayer != null) {
                                    shortPlayer.release();
                                    shortPlayer = null;
                                }
                                JSObject event = new JSObject();
                                notifyListeners("shortAudioEnded", event);
                            });
                        }
                    }

                    @Override
                    public void onPlayerError(PlaybackException error) {
                        if (!resolved[0]) {
                            resolved[0] = true;
                            pendingShortAudioCall = null;
                            call.reject("Failed to play short audio: " + error.getMessage());
                        }
                    }
                });

                shortPlayer.setMediaItem(MediaItem.fromUri(mediaUri(src)));
                shortPlayer.prepare();

                // Seeks only for a positive start; the seek is issued after prepare and before
                // play, so playback begins at that point.
                if (startTime != null && startTime > 0) {
                    shortPlayer.seekTo((long)(startTime * 1000));
                }

                if (endTime != null && endTime > 0) {
                    // The end time becomes milliseconds and is polled every 50 ms. For an endTime
                    // of 2.3 the player is paused at the first poll reading 2300 ms or more, so it
                    // may stop up to one poll late.
                    final long endTimeMs = (long)(endTime * 1000);
                    shortPlayerEndRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (shortPlayer != null && shortPlayer.getCurrentPosition() >= endTimeMs) {
                                // Reaching the end time pauses but does not release; the paused
                                // player is kept until the next playShortAudio, stopShortAudio or
                                // releasePlayer. shortAudioEnded fires on this path and on a
                                // natural end.
                                shortPlayer.pause();
                                if (shortPlayerEndRunnable != null) {
                                    shortPlayerHandler.removeCallbacks(this);
                                    shortPlayerEndRunnable = null;
                                }
                                JSObject event = new JSObject();
                                notifyListeners("shortAudioEnded", event);
                            } else if (shortPlayer != null) {
                                // Keeps polling while a short player exists; once it is released
                                // the chain stops on its own.
                                shortPlayerHandler.postDelayed(this, 50);
                            }
                        }
                    };
                    shortPlayerHandler.postDelayed(shortPlayerEndRunnable, 50);
                }

                shortPlayer.play();
            } catch (Exception e) {
                Log.e(TAG, "playShortAudio error", e);
                pendingShortAudioCall = null;
                call.reject("Failed to play short audio: " + e.getMessage());
            }
        });
    }

    /** Rejects a playShortAudio call whose clip is torn down before it was ready. */
    private void rejectPendingShortAudio() {
        if (pendingShortAudioCall != null) {
            pendingShortAudioCall.reject("Short audio was interrupted");
            pendingShortAudioCall = null;
        }
    }

    @PluginMethod
    public void stopShortAudio(PluginCall call) {
        // Idempotent: it resolves even when no short clip is playing.
        getActivity().runOnUiThread(() -> {
            try {
                if (shortPlayerEndRunnable != null) {
                    shortPlayerHandler.removeCallbacks(shortPlayerEndRunnable);
                    shortPlayerEndRunnable = null;
                }
                rejectPendingShortAudio();
                if (shortPlayer != null) {
                    shortPlayer.stop();
                    shortPlayer.release();
                    shortPlayer = null;
                }
                call.resolve();
            } catch (Exception e) {
                Log.e(TAG, "stopShortAudio error", e);
                call.reject("Failed to stop short audio: " + e.getMessage());
            }
        });
    }

    // ========================================
    // Cache Management
    // ========================================

    @PluginMethod
    public void clearCache(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                // Players and the cache are released before the files go, so nothing holds the
                // cache open while the directory is deleted. This also drops the media session and
                // any pending load.
                releasePlayer();
                AudioCacheManager.release();
                File cacheDir = new File(getContext().getCacheDir(), "media_audio_cache");
                if (cacheDir.exists()) {
                    deleteDir(cacheDir);
                }
                JSObject result = new JSObject();
                result.put("success", true);
                call.resolve(result);
            } catch (Exception e) {
                Log.e(TAG, "clearCache error", e);
                call.reject("Failed to clear native cache: " + e.getMessage());
            }
        });
    }

    /**
     * Deletes depth-first, children before the directory, because File.delete removes only empty
     * directories.
     */
    private void deleteDir(File dir) {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteDir(file);
                }
            }
        }
        dir.delete();
    }

    // ========================================
    // Internal
    // ========================================

    private void setupPlayerListeners(boolean reportPlaybackErrors) {
        // Captures the player this listener belongs to; callbacks are ignored once player points
        // to a newer instance, so a released player cannot change the state JS sees.
        ExoPlayer observedPlayer = player;
        observedPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // The state is also compared with the live one, so a stale callback is skipped
                // when the player has changed state again before delivery.
                if (player != observedPlayer || playbackState != player.getPlaybackState()) return;
                switch (playbackState) {
                    case Player.STATE_IDLE:
                        notifyState("idle");
                        break;
                    case Player.STATE_BUFFERING:
                        notifyState("loading");
                        break;
                    case Player.STATE_READY:
                        // The first READY after a load settles that load; later READY states, such
                        // as after a seek, find null and only report playing or paused.
                        if (pendingLoadCall != null) {
                            pendingLoadCall.resolve();
                            pendingLoadCall = null;
                        }
                        if (player.isPlaying()) {
                            notifyState("playing");
                        } else {
                            notifyState("paused");
                        }
                        break;
                    case Player.STATE_ENDED:
                        // During narration an end means a clip finished: it is reported to the
                        // runtime and the normal ended path is skipped, including
                        // updatePlaybackState.
                        if (narrationActive()) { if (player.getPlaybackState() == Player.STATE_ENDED) completeNarrationClip("ended"); return; }
                        Log.d(TAG, "Playback ended");
                        stopTimeSync();
                        // 只通知 ended 事件
                        notifyState("ended");
                        // Emits both a stateChange "ended" and a separate "ended" event, then
                        // drops the foreground service.
                        notifyListeners("ended", new JSObject());
                        // ended 后停止 Foreground Service
                        stopForegroundService();
                        break;
                }
                updatePlaybackState();
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                if (player != observedPlayer) return;
                if (narrationActive()) { completeNarrationClip("error"); return; }
                // playbackError events are sent only after the load has settled and only when the
                // load asked for them; an error during the load rejects that call instead.
                if (reportPlaybackErrors && pendingLoadCall == null) {
                    JSObject event = new JSObject();
                    MediaItem currentItem = observedPlayer.getCurrentMediaItem();
                    event.put("src", currentItem == null || currentItem.localConfiguration == null
                        ? "" : currentItem.localConfiguration.uri.toString());
                    event.put("code", error.getErrorCodeName());
                    notifyListeners("playbackError", event);
                }
                Log.e(TAG, "Audio source failed: " + error.getErrorCodeName());
                if (pendingLoadCall != null) {
                    pendingLoadCall.reject("Failed to load audio: " + error.getMessage());
                    pendingLoadCall = null;
                }
                // Errors stop listening-time accounting, time sync, focus and the service
                // together, since the player stays unusable until the next load.
                listeningTimeTracker.setActuallyPlaying(false);
                stopTimeSync();
                abandonAudioFocus();
                stopForegroundService();
                notifyState("idle");
                updatePlaybackState();
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Playing state drives the listening-time tracker and the time-sync loop. "paused"
                // is not reported when playback stopped by reaching the end, so JS sees "ended"
                // without a "paused" after it.
                if (player != observedPlayer || isPlaying != player.isPlaying()) return;
                listeningTimeTracker.setActuallyPlaying(isPlaying);
                if (isPlaying) {
                    notifyState("playing");
                    startTimeSync();
                } else {
                    if (player.getPlaybackState() != Player.STATE_ENDED) {
                        notifyState("paused");
                    }
                    stopTimeSync();
                }
                updatePlaybackState();
                updateNotification();
            }
        });
    }

    /**
     * Replaces any existing session with a fresh active one. During narration, play, pause, stop
     * and skip go to the runtime, and skip moves the sentence index by one, clamped at 0 for
     * previous. Otherwise play and pause act on the player and also emit remoteCommand, while next
     * and previous only emit remoteCommand for JS to handle.
     */
    private void setupMediaSession() {
        if (mediaSession != null) {
            mediaSession.release();
        }

        mediaSession = new MediaSessionCompat(getContext(), TAG);
        mediaSession.setActive(true);

        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                if (narrationActive()) { localTts.control("resume", null); return; }
                if (player != null) {
                    requestAudioFocus();
                    // A lock-screen play after the end restarts from 0, matching play().
                    if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0);
                    player.play();
                }
                JSObject event = new JSObject();
                event.put("command", "play");
                notifyListeners("remoteCommand", event);
            }

            @Override
            public void onPause() {
                if (narrationActive()) { localTts.control("pause", null); return; }
                if (player != null) player.pause();
                JSObject event = new JSObject();
                event.put("command", "pause");
                notifyListeners("remoteCommand", event);
            }

            @Override
            public void onSkipToNext() {
                if (narrationActive()) { localTts.control("seek", localTts.state().optInt("index") + 1); return; }
                Log.d(TAG, "MediaSession: onSkipToNext (蓝牙/锁屏 下一句)");
                JSObject event = new JSObject();
                event.put("command", "next");
                notifyListeners("remoteCommand", event);
            }

            @Override
            public void onSkipToPrevious() {
                if (narrationActive()) { localTts.control("seek", Math.max(0, localTts.state().optInt("index") - 1)); return; }
                Log.d(TAG, "MediaSession: onSkipToPrevious (蓝牙/锁屏 上一句)");
                JSObject event = new JSObject();
                event.put("command", "prev");
                notifyListeners("remoteCommand", event);
            }

            @Override
            public void onSeekTo(long pos) {
                // There is no narration branch, so a lock-screen seek moves the shared player, a
                // narration clip included.
                if (player != null) {
                    player.seekTo(pos);
                }
            }

            @Override
            public void onStop() {
                if (narrationActive()) { localTts.control("stop", null); return; }
                if (player != null) player.stop();
                stopForegroundService();
            }

            @Override
            public void onCustomAction(String action, Bundle extras) {
                if ("TOGGLE_LYRICS".equals(action)) {
                    toggleSubtitlesAction();
                }
            }
        });

        // Custom action labels are fixed once built, so the action is rebuilt with the label that
        // matches whether the floating window is open; updatePlaybackState does the same.
        String lyricsLabel = (FloatingLyricsService.getInstance() != null) ? "关闭悬浮" : "开启悬浮";
        PlaybackStateCompat.CustomAction lyricsAction = new PlaybackStateCompat.CustomAction.Builder(
            "TOGGLE_LYRICS", lyricsLabel, R.drawable.ic_lyrics).build();

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_PLAY |
                PlaybackStateCompat.ACTION_PAUSE |
                PlaybackStateCompat.ACTION_PLAY_PAUSE |
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                PlaybackStateCompat.ACTION_SEEK_TO |
                PlaybackStateCompat.ACTION_STOP
            )
            .setState(PlaybackStateCompat.STATE_NONE, 0, 1.0f)
            .addCustomAction(lyricsAction);

        // Starts in STATE_NONE; the listeners replace it through updatePlaybackState once the
        // player reports a state.
        mediaSession.setPlaybackState(stateBuilder.build());
    }

    /**
     * Same toggle as toggleFloatingLyrics but with no call to answer. Without overlay permission
     * it opens the settings screen instead. The labels follow in onFloatingLyricsStateChanged.
     */
    private void toggleSubtitlesAction() {
        getActivity().runOnUiThread(() -> {
            if (FloatingLyricsService.getInstance() != null) {
                Intent intent = new Intent(getContext(), FloatingLyricsService.class);
                getContext().stopService(intent);
            } else {
                if (Settings.canDrawOverlays(getContext())) {
                    Intent intent = new Intent(getContext(), FloatingLyricsService.class);
                    getContext().startService(intent);
                    if (!nowPlayingArtist.isEmpty()) {
                        FloatingLyricsService.updateText(nowPlayingArtist);
                    } else if (!nowPlayingTitle.isEmpty()) {
                        FloatingLyricsService.updateText(nowPlayingTitle);
                    }
                } else {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getContext().getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }
            }
        });
    }

    private void updatePlaybackState() {
        // Needs both a session and a player; otherwise nothing is published.
        if (mediaSession == null || player == null) return;

        int state;
        // Mapped in priority order: playing, buffering, ended as STOPPED, and everything else,
        // idle or ready while paused, as PAUSED.
        if (player.isPlaying()) {
            state = PlaybackStateCompat.STATE_PLAYING;
        } else if (player.getPlaybackState() == Player.STATE_BUFFERING) {
            state = PlaybackStateCompat.STATE_BUFFERING;
        } else if (player.getPlaybackState() == Player.STATE_ENDED) {
            state = PlaybackStateCompat.STATE_STOPPED;
        } else {
            state = PlaybackStateCompat.STATE_PAUSED;
        }

        String lyricsLabel = (FloatingLyricsService.getInstance() != null) ? "关闭悬浮" : "开启悬浮";
        PlaybackStateCompat.CustomAction lyricsAction = new PlaybackStateCompat.CustomAction.Builder(
            "TOGGLE_LYRICS", lyricsLabel, R.drawable.ic_lyrics).build();

        // Position and speed are included so the system can extrapolate the progress bar between
        // updates instead of needing one every tick.
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_PLAY |
                PlaybackStateCompat.ACTION_PAUSE |
                PlaybackStateCompat.ACTION_PLAY_PAUSE |
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                PlaybackStateCompat.ACTION_SEEK_TO |
                PlaybackStateCompat.ACTION_STOP
            )
            .setState(state, player.getCurrentPosition(), player.getPlaybackParameters().speed)
            .addCustomAction(lyricsAction);

        mediaSession.setPlaybackState(builder.build());
    }

    private void startTimeSync() {
        if (!isTimeSyncRunning) {
            isTimeSyncRunning = true;
            // post rather than postDelayed, so the first timeSync goes out immediately and then
            // every interval.
            timeSyncHandler.post(timeSyncRunnable);
        }
    }

    private void stopTimeSync() {
        isTimeSyncRunning = false;
        // Clearing the flag and removing the callback together lets the next startTimeSync post a
        // fresh chain.
        timeSyncHandler.removeCallbacks(timeSyncRunnable);
    }

    private void sendTimeSyncEvent() {
        // During narration the player's position is sent to the runtime as the clip offset in
        // seconds, tagged with the runtime's current session and generation; JS gets no timeSync
        // event then.
        if (narrationActive()) {
            try { localTts.run(new JSONObject().put("action", 
                "position").put("sessionId", localTts.state().optString("sessionId")).put("generation", localTts.state().optLong("generation")).put("offset", player == null ? 0 : player.getCurrentPosition() / 1000.0)); } catch (Exception ignored) {}
            return;
        }
        if (player == null) return;
        JSObject data = new JSObject();
        data.put("time", player.getCurrentPosition() / 1000.0);
        data.put("rate", player.getPlaybackParameters().speed);
        notifyListeners("timeSync", data);
    }

    // Native Subtitle Sync
    private void updateSubtitleFromNative() {
        if (narrationActive()) return;
        if (player == null || subtitleEntries.isEmpty()) return;
        double currentTime = player.getCurrentPosition() / 1000.0;

        if (currentSubtitleIndex >= 0 && currentSubtitleIndex < subtitleEntries.size()) {
            SubtitleEntry current = subtitleEntries.get(currentSubtitleIndex);
            if (currentTime >= current.startTime && currentTime < current.endTime) {
                return;
            }
            int nextIndex = currentSubtitleIndex + 1;
            if (nextIndex < subtitleEntries.size()) {
                SubtitleEntry next = subtitleEntries.get(nextIndex);
                if (currentTime >= next.startTime && currentTime < next.endTime) {
                    currentSubtitleIndex = nextIndex;
                    updateNativeSubtitleText(next.text);
                    return;
                }
            }
        }

        // With cues [0,2), [2,5) and [6,8) and time 5.5, the search narrows from mid 1 to mid 2
        // and ends with no match. The index is then left unchanged, so the last cue stays visible
        // through the gap. Matches rely on cues not overlapping.
        int left = 0, right = subtitleEntries.size() - 1, targetIndex = -1;
        while (left <= right) {
            int mid = (left + right) / 2;
            SubtitleEntry entry = subtitleEntries.get(mid);
            if (currentTime < entry.startTime) {
                right = mid - 1;
            } else if (currentTime >= entry.endTime) {
                left = mid + 1;
            } else {
                targetIndex = mid;
                break;
            }
        }

        if (targetIndex != -1 && targetIndex != currentSubtitleIndex) {
            currentSubtitleIndex = targetIndex;
            updateNativeSubtitleText(subtitleEntries.get(currentSubtitleIndex).text);
        }
    }

    // 把当前字幕写入悬浮字幕、MediaSession 元数据和通知
    private void updateNativeSubtitleText(String text) {
        nowPlayingArtist = text;

        if (FloatingLyricsService.getInstance() != null) {
            FloatingLyricsService.updateText(text);
        }

        // Posted to the UI thread because callers include the runtime path; the metadata is built
        // from the fields when the post runs.
        getActivity().runOnUiThread(() -> {
            long durationMs = nowPlayingDurationMs;
            // Falls back to the player's duration only outside narration, where the player holds
            // the track being described.
            if (durationMs <= 0 && player != null && !narrationActive()) {
                long playerDuration = player.getDuration();
                if (playerDuration > 0) durationMs = playerDuration;
            }

            if (mediaSession != null) {
                MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, nowPlayingTitle)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, nowPlayingArtist)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs);

                if (nowPlayingArtworkBitmap != null) {
                    metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, nowPlayingArtworkBitmap);
                    metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, nowPlayingArtworkBitmap);
                    metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, nowPlayingArtworkBitmap);
                }
                mediaSession.setMetadata(metadataBuilder.build());
            }

            updateNotification();
        });
    }

    /**
     * Runs on each time-sync tick outside narration and fires when the position reaches loopEnd.
     * The count logic decides whether to stop, and "loopRestart" reports the remaining count
     * before the jump back.
     */
    private void checkLoopRange() {
        if (!loopEnabled || player == null) return;

        double currentTime = player.getCurrentPosition() / 1000.0;
        if (currentTime >= loopEnd) {
            if (loopTotalCount > 0) {
                loopRemainCount--;
                if (loopRemainCount <= 0) {
                    loopEnabled = false;
                    Log.d(TAG, "Loop completed");
                    return;
                }
            }

            JSObject loopEvent = new JSObject();
            loopEvent.put("remainCount", loopRemainCount);
            notifyListeners("loopRestart", loopEvent);

            // With a gap, say loopEnd 10 s and gap 2000 ms, the player pauses at about 10 s and
            // seeks to loopStart and plays 2 s later. The pause also stops time sync through
            // onIsPlayingChanged, and play restarts it. With no gap it seeks at once while still
            // playing.
            if (loopGapMs > 0) {
                player.pause();
                timeSyncHandler.postDelayed(() -> {
                    if (player != null && loopEnabled) {
                        player.seekTo((long)(loopStart * 1000));
                        player.play();
                    }
                }, loopGapMs);
            } else {
                player.seekTo((long)(loopStart * 1000));
            }
        }
    }

    // Audio Focus

    private void requestAudioFocus() {
        // On Android O+ a new request is built each time and stored so abandonAudioFocus can hand
        // back the same object; older versions use the listener-based call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attrs)
                    .setOnAudioFocusChangeListener(focusChangeListener)
                    .build();
            audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            audioManager.requestAudioFocus(focusChangeListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    private void abandonAudioFocus() {
        // Falls back to the listener-based call on O+ when no request was ever made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        } else {
            audioManager.abandonAudioFocus(focusChangeListener);
        }
    }

    // Notification & Foreground Service

    private void createNotificationChannel() {
        // Channels exist only from Android O. Low importance keeps the ongoing media notification
        // silent, and the badge is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Audio Playback",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Background audio playback controls");
            channel.setShowBadge(false);

            NotificationManager notificationManager = getContext().getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Static so the service can build its notification; a placeholder is returned when no plugin
     * or media session exists yet.
     */
    static Notification buildNotification(Context context) {
        if (instance == null || instance.mediaSession == null) {
            return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle("正在准备音频")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .build();
        }
        return instance.createNotification(context);
    }

    /**
     * The content intent relaunches the app. The compact view shows the first three actions,
     * previous, play/pause and next, so the subtitle toggle appears only in the expanded view. The
     * notification is ongoing only while playing, so it can be dismissed when paused.
     */
    private Notification createNotification(Context context) {
        Intent notificationIntent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        boolean isPlaying = player != null && player.isPlaying();
        String title = nowPlayingTitle.isEmpty() ? "Playing Audio" : nowPlayingTitle;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(nowPlayingArtist)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(pendingIntent)
                .setOngoing(isPlaying)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        if (nowPlayingArtworkBitmap != null) {
            builder.setLargeIcon(nowPlayingArtworkBitmap);
        }

        String subtitleLabel = (FloatingLyricsService.getInstance() != null) ? "关闭字幕" : "开启字幕";

        // The subtitle toggle is an explicit broadcast scoped to this package, with its own
        // request code so it doesn't collide with the media-button intents.
        Intent subtitleIntent = new Intent(context.getPackageName() + ".ACTION_TOGGLE_SUBTITLES");
        subtitleIntent.setPackage(context.getPackageName());
        PendingIntent subtitlePendingIntent = PendingIntent.getBroadcast(context, 9999, subtitleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        androidx.media.app.NotificationCompat.MediaStyle mediaStyle =
            new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2);

        builder.setStyle(mediaStyle)
            .addAction(android.R.drawable.ic_media_previous, "Prev",
                createMediaAction(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS))
            .addAction(
                isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                isPlaying ? "Pause" : "Play",
                createMediaAction(isPlaying ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY))
            .addAction(android.R.drawable.ic_media_next, "Next",
                createMediaAction(PlaybackStateCompat.ACTION_SKIP_TO_NEXT))
            .addAction(R.drawable.ic_lyrics, subtitleLabel, subtitlePendingIntent);

        return builder.build();
    }

    /**
     * Turns a session action into a media-button broadcast limited to this app. The key code
     * doubles as the request code because PendingIntents that differ only in extras are treated as
     * the same; with FLAG_UPDATE_CURRENT they would overwrite each other's key event. Unknown
     * actions fall back to play/pause.
     */
    private PendingIntent createMediaAction(long action) {
        int keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
        switch ((int) action) {
            case (int) PlaybackStateCompat.ACTION_PLAY_PAUSE:
                keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                break;
            case (int) PlaybackStateCompat.ACTION_PLAY:
                keyCode = KeyEvent.KEYCODE_MEDIA_PLAY;
                break;
            case (int) PlaybackStateCompat.ACTION_PAUSE:
                keyCode = KeyEvent.KEYCODE_MEDIA_PAUSE;
                break;
            case (int) PlaybackStateCompat.ACTION_SKIP_TO_NEXT:
                keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
                break;
            case (int) PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS:
                keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
                break;
        }
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(getContext().getPackageName());
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        return PendingIntent.getBroadcast(getContext(), keyCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void startForegroundService() {
        try {
            Intent intent = new Intent(getContext(), AudioPlaybackService.class);
            // Android O+ requires startForegroundService for a service that goes foreground; the
            // platform can refuse such starts from the background, which is why failures are only
            // logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().startForegroundService(intent);
            } else {
                getContext().startService(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to start foreground service", e);
        }
    }

    private void stopForegroundService() {
        try {
            Intent intent = new Intent(getContext(), AudioPlaybackService.class);
            getContext().stopService(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop foreground service", e);
        }
    }

    /**
     * Reposts under one fixed id so each update replaces the previous notification.
     * createNotification needs a media session, so a call before load() throws and is only logged.
     */
    private void updateNotification() {
        try {
            Notification notification = createNotification(getContext());
            if (notification != null) {
                NotificationManager notificationManager =
                        (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.notify(AudioPlaybackService.NOTIFICATION_ID, notification);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to update notification", e);
        }
    }

    private void notifyState(String state) {
        // Suppressed during narration so JS hears about the speech only through localTtsEvent, not
        // as changes of the interrupted track.
        if (narrationActive()) return;
        JSObject data = new JSObject();
        data.put("state", state);
        notifyListeners("stateChange", data);
    }

    /**
     * Unlike updatePlaybackState this reports the ended state as "ended", and a ready but not
     * playing player as "paused".
     */
    private String getCurrentState() {
        if (player == null) return "idle";
        if (player.isPlaying()) return "playing";

        int playbackState = player.getPlaybackState();
        switch (playbackState) {
            case Player.STATE_IDLE:
                return "idle";
            case Player.STATE_BUFFERING:
                return "loading";
            case Player.STATE_READY:
                return "paused";
            case Player.STATE_ENDED:
                return "ended";
            default:
                return "idle";
        }
    }

    /**
     * Created on the first narration event that carries a state; it is released when narration
     * stops holding playback, or in handleOnDestroy.
     */
    private PowerManager.WakeLock narrationWakeLock;


    // ========================================
    // Resource Cleanup
    // ========================================

    private void releasePlayer() {
        releasePlayer(false);
    }

    /**
     * The pending load is rejected first so its caller never hangs, then time sync and accounting
     * stop before the player goes. The media session is released too, so load() must build a new
     * one. Bumping artworkGeneration discards any download still in flight.
     */
    private void releasePlayer(boolean removeSubtitleData) {
        if (pendingLoadCall != null) {
            pendingLoadCall.reject("Audio load was interrupted");
            pendingLoadCall = null;
        }
        stopTimeSync();
        if (listeningTimeTracker != null) listeningTimeTracker.setActuallyPlaying(false);

        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }

        if (player != null) {
            player.release();
            player = null;
        }

        if (shortPlayerEndRunnable != null) {
            shortPlayerHandler.removeCallbacks(shortPlayerEndRunnable);
            shortPlayerEndRunnable = null;
        }
        rejectPendingShortAudio();
        if (shortPlayer != null) {
            shortPlayer.release();
            shortPlayer = null;
        }

        nowPlayingArtworkBitmap = null;
        nowPlayingArtworkUrl = "";
        artworkGeneration++;

        // Only teardown on destroy passes true, clearing cues and closing the floating window;
        // load() keeps subtitles set for the next source.
        if (removeSubtitleData) {
            subtitleEntries = new ArrayList<>();
            currentSubtitleIndex = -1;
            try {
                Intent intent = new Intent(getContext(), FloatingLyricsService.class);
                getContext().stopService(intent);
            } catch (Exception ignored) {}
        }
    }

    @Override
    protected void handleOnResume() {
        // Foreground state feeds both listening-time accounting and the allowBoundary flag sent
        // when a clip finishes.
        narrationInForeground = true;
        if (listeningTimeTracker != null) listeningTimeTracker.setAppForeground(true);
        super.handleOnResume();
    }

    @Override
    protected void handleOnPause() {
        narrationInForeground = false;
        if (listeningTimeTracker != null) listeningTimeTracker.setAppForeground(false);
        super.handleOnPause();
    }

    /**
     * Closes the runtime and wake lock, then stops sync, focus and service. releasePlayer(true)
     * also clears subtitles and the floating window. Nulling instance makes the static entry
     * points do nothing afterwards.
     */
    @Override
    protected void handleOnDestroy() {
        if (localTts != null) localTts.close();
        if (narrationWakeLock != null && narrationWakeLock.isHeld()) narrationWakeLock.release();
        stopTimeSync();
        abandonAudioFocus();
        stopForegroundService();
        releasePlayer(true);
        AudioCacheManager.release();
        instance = null;
        super.handleOnDestroy();
    }
}
