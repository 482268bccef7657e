/*
 * Robolectric tests of the plugin's long-form player: load, play, pause, stop and end, transport
 * calls and queries, listening-time checkpoints that persist across harness restarts, loop ranges,
 * and cache clearing. The PacedAudioTrack shadow, installed through @Config, makes ExoPlayer
 * progress at the fake clock's pace, so waits and idles in the tests stand for real playing time.
 * The wav helper writes the sine-wave sources that NativeAudioSessionTest reuses.
 * AudioCacheManager is released before each test because it holds process-wide state.
 */
package io.sytarex.capacitor.nativeaudio;

import static io.sytarex.words.BridgeHarness.data;
import static io.sytarex.words.BridgeHarness.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.os.SystemClock;

import androidx.media3.exoplayer.ExoPlayer;

import io.sytarex.words.BridgeHarness;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeAudioPlaybackTest.PacedAudioTrack.class)
public class NativeAudioPlaybackTest {
  private static final String NA = "NativeAudio";

  /**
   * Robolectric's AudioTrack counts every written frame as played at once, so ExoPlayer can run
   * through a file in a few fake milliseconds. Here the head advances like a device's, at the
   * sample rate on the fake clock while playing (or draining after stop), up to what was written.
   */
  @Implements(AudioTrack.class)
  public static class PacedAudioTrack extends ShadowAudioTrack {
    /**
     * The real AudioTrack, read for its play state and sample rate.
     */
    @RealObject AudioTrack track;
    /**
     * Frames reported as played, and the uptime of the last read from which the next advance is
     * measured.
     */
    private long head;
    private long lastMs;
    private boolean started;

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
      // The head grows by elapsed ms times the sample rate over 1000, capped at what the base
      // shadow counts as written; at 8000 Hz, 250 ms adds 2000 frames. lastMs moves even while
      // paused, so paused time is never counted later.
      long now = SystemClock.uptimeMillis();
      if (started && track.getPlayState() != AudioTrack.PLAYSTATE_PAUSED) {
        head = Math.min(super.getPlaybackHeadPosition(), head + (now - lastMs) * track.getSampleRate() / 1000);
      }
      lastMs = now;
      return (int) head;
    }

    @Implementation
    @Override
    protected void play() {
      // Brings lastMs up to now before started is set, so time spent before play is not counted as
      // played.
      getPlaybackHeadPosition();
      started = true;
      super.play();
    }

    @Implementation
    @Override
    protected void flush() {
      // After a flush nothing written remains, so the head returns to 0 and stays there until the
      // next play.
      super.flush();
      head = 0;
      started = false;
    }
  }

  /** Writes a mono 8 kHz 16-bit PCM WAV of the given length and returns its path. */
  static String wav(String name, double seconds) throws IOException {
    // Written under the files dir, away from the cache dir that clearCache deletes.
    File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    // A sine of amplitude 8000 at 8000 samples per second, so 10 s gives 80000 samples.
    Files.write(file.toPath(), BridgeHarness.wav(8000, (int) (8000 * seconds), i -> (int) (8000 * Math.sin(i * 0.1))));
    return file.getAbsolutePath();
  }

  /**
   * optString gives an empty string for an event that has no state.
   */
  private static List<String> states(BridgeHarness app, String id) {
    List<String> states = new ArrayList<>();
    for (JSONObject e : app.events(id)) states.add(e.optString("state"));
    return states;
  }

  /**
   * Fails the test unless the reply is a rejection, then returns its message.
   */
  private static String error(JSONObject reply) {
    assertFalse(reply.toString(), reply.optBoolean("success"));
    return reply.optJSONObject("error").optString("message");
  }

  private static double num(BridgeHarness app, String method, String key) {
    return data(app.call(NA, method, null)).optDouble(key);
  }

  private static JSONArray checkpoints(BridgeHarness app) {
    return data(app.call(NA, "getListeningCheckpoints", null)).optJSONArray("checkpoints");
  }

  /**
   * Returns an empty object for no events, so optString and optDouble fall back to their defaults
   * inside waitFor lambdas.
   */
  private static JSONObject last(List<JSONObject> events) {
    return events.isEmpty() ? new JSONObject() : events.get(events.size() - 1);
  }

  @Before
  public void releaseSharedCache() {
    // The cache is process-wide and would still point at an earlier test's folder.
    AudioCacheManager.release();
  }

  @Test
  public void longFormPlaybackLoadsPlaysPausesStopsAndEnds() throws Exception {
    BridgeHarness app = BridgeHarness.start();
    String stateId = app.listen(NA, "stateChange");
    String syncId = app.listen(NA, "timeSync");
    String endedId = app.listen(NA, "ended");
    // A load without src is rejected.
    assertEquals("src is required", error(app.call(NA, "load", json("autoPlay", true))));

    String src = wav("long.wav", 10);
    data(app.call(NA, "load", json("src", src, "autoPlay", true)));
    List<String> states = states(app, stateId);
    // The first state reported is loading, before playing.
    assertEquals("loading", states.get(0));
    assertTrue(states.toString(), states.contains("playing"));
    // Waits for two time syncs so the last one reflects time actually played.
    assertTrue(app.waitFor(() -> app.events(syncId).size() >= 2, 10000));
    JSONObject sync = last(app.events(syncId));
    assertTrue(sync.toString(), sync.getDouble("time") > 0);
    assertEquals(1.0, sync.getDouble("rate"), 0);

    data(app.call(NA, "pause", null));
    assertEquals("paused", last(app.events(stateId)).optString("state"));
    assertEquals("paused", data(app.call(NA, "getState", null)).optString("state"));
    data(app.call(NA, "play", null));
    assertEquals("playing", data(app.call(NA, "getState", null)).optString("state"));
    data(app.call(NA, "stop", null));
    assertEquals("idle", last(app.events(stateId)).optString("state"));
    // After stop, play is rejected until a source is loaded again.
    assertEquals("Audio is not ready; reload the source before playing", error(app.call(NA, "play", null)));

    data(app.call(NA, "load", json("src", wav("short.wav", 1), "autoPlay", true)));
    assertTrue(app.waitFor(() -> !app.events(endedId).isEmpty(), 20000));
    assertEquals("ended", last(app.events(stateId)).optString("state"));
    assertEquals("ended", data(app.call(NA, "getState", null)).optString("state"));
    // With startTime 0.5 and endTime 1.5, the reported duration is the 1.0 s window, not the 10 s
    // file.
    data(app.call(NA, "load", json("src", src, "startTime", 0.5, "endTime", 1.5)));
    assertEquals(1.0, num(app, "getDuration", "duration"), 0.01);
    // A missing file is rejected with a message that starts with the load failure text.
    assertTrue(error(app.call(NA, "load", json("src", src + ".missing"))).startsWith("Failed to load audio"));
  }

  @Test
  public void transportChangesAreReportedByQueriesAndNeedAPlayer() throws Exception {
    BridgeHarness app = BridgeHarness.start();
    JSONObject args = json("time", 1, "rate", 1, "volume", 1);
    // All five methods reject with the same message before anything is loaded.
    for (String method : new String[] {"seek", "setRate", "setVolume", "getCurrentTime", "getDuration"}) {
      assertEquals(method, "No audio loaded", error(app.call(NA, method, args)));
    }
    assertEquals("idle", data(app.call(NA, "getState", null)).optString("state"));
    String syncId = app.listen(NA, "timeSync");

    data(app.call(NA, "load", json("src", wav("t.wav", 3))));
    assertEquals(3.0, num(app, "getDuration", "duration"), 0.01);
    // A load without autoPlay leaves the player paused.
    assertEquals("paused", data(app.call(NA, "getState", null)).optString("state"));
    data(app.call(NA, "setRate", json("rate", 1.5)));
    data(app.call(NA, "seek", json("time", 1.25)));
    assertEquals(1.25, num(app, "getCurrentTime", "time"), 0.001);
    // The seek emits a timeSync that also carries the 1.5 rate set just before.
    JSONObject sync = last(app.events(syncId));
    assertEquals(1.25, sync.getDouble("time"), 0.001);
    assertEquals(1.5, sync.getDouble("rate"), 0.001);
    data(app.call(NA, "setVolume", json("volume", 0.4)));
    Object plugin = app.activity.getBridge().getPlugin(NA).getInstance();
    Field player = NativeAudioPlugin.class.getDeclaredField("player");
    player.setAccessible(true);
    // The volume is checked on the ExoPlayer itself, reached by reflection.
    assertEquals(0.4f, ((ExoPlayer) player.get(plugin)).getVolume(), 0.001f);
  }

  @Test
  public void listeningTimeIsCountedAcknowledgedAndKeptAcrossRestarts() throws Exception {
    BridgeHarness app = BridgeHarness.start();
    // The date is formatted in UTC so that localDate agrees with the "UTC" timezone sent alongside
    // it.
    SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    day.setTimeZone(TimeZone.getTimeZone("UTC"));
    JSONObject context = json("sessionId", "s1", "ownerId", "u1", "courseId", 42, "mediaId", "m1",
        "localDate", day.format(new Date()), "timezone", "UTC");
    // Copied from context with courseId 0, which is rejected.
    JSONObject invalid = new JSONObject(context.toString()).put("courseId", 0);
    assertEquals("Invalid listening session context", error(app.call(NA, "startListeningSession", invalid)));
    assertEquals("s1", data(app.call(NA, "startListeningSession", context)).optString("sessionId"));

    data(app.call(NA, "load", json("src", wav("l.wav", 10), "autoPlay", true)));
    // About 1000 ms is counted as foreground, then 500 ms as background after the app is marked
    // background.
    app.idle(1000);
    data(app.call(NA, "setListeningAppForeground", json("foreground", false)));
    app.idle(500);
    data(app.call(NA, "pause", null));
    JSONObject point = checkpoints(app).getJSONObject(0);
    long foreground = point.getLong("foregroundMs");
    long background = point.getLong("backgroundMs");
    long total = point.getLong("accumulatedMs");
    assertTrue(point.toString(), foreground >= 1000 && background >= 500);
    // accumulatedMs is exactly the foreground part plus the background part.
    assertEquals(foreground + background, total);
    app.idle(500);
    // No time accrues while paused.
    assertEquals(total, checkpoints(app).getJSONObject(0).getLong("accumulatedMs"));

    data(app.call(NA, "ackListeningCheckpoint", json("sessionId", "s1", "accumulatedMs", 300)));
    // An acknowledgement lower than an earlier one is ignored, so acknowledgedMs stays at 300.
    data(app.call(NA, "ackListeningCheckpoint", json("sessionId", "s1", "accumulatedMs", 100)));
    assertEquals(300, checkpoints(app).getJSONObject(0).getLong("acknowledgedMs"));
    // An acknowledgement beyond the total drops the open session from the list; once the session
    // is closed it is listed again as ended, with acknowledgedMs held at the total.
    data(app.call(NA, "ackListeningCheckpoint", json("sessionId", "s1", "accumulatedMs", 1_000_000_000L)));
    assertEquals(0, checkpoints(app).length());
    data(app.call(NA, "closeListeningSession", null));
    point = checkpoints(app).getJSONObject(0);
    assertTrue(point.getBoolean("ended"));
    assertEquals(total, point.getLong("acknowledgedMs"));

    // A fresh harness reads the checkpoint back from storage.
    BridgeHarness restarted = BridgeHarness.start();
    point = checkpoints(restarted).getJSONObject(0);
    assertEquals("s1", point.getString("sessionId"));
    assertEquals(total, point.getLong("accumulatedMs"));
    // Acknowledging the full total on the restored checkpoint removes it.
    data(restarted.call(NA, "ackListeningCheckpoint", json("sessionId", "s1", "accumulatedMs", total)));
    assertEquals(0, checkpoints(restarted).length());

    // put changes context itself, so the second session is s2; even with no playback, closing it
    // leaves one checkpoint, which discard removes.
    data(restarted.call(NA, "startListeningSession", context.put("sessionId", "s2")));
    data(restarted.call(NA, "closeListeningSession", null));
    assertEquals(1, checkpoints(restarted).length());
    data(restarted.call(NA, "discardListeningCheckpoint", json("sessionId", "s2")));
    assertEquals(0, checkpoints(restarted).length());
  }

  @Test
  public void listeningPracticeConfigIsAcceptedAndCleared() {
    BridgeHarness app = BridgeHarness.start();
    // Both calls only have to succeed.
    data(app.call(NA, "setListeningPracticeConfig", json("enabled", true)));
    data(app.call(NA, "clearListeningPracticeConfig", null));
  }

  @Test
  public void loopRangeRestartsWithRemainingCountsAndAfterItsGap() throws Exception {
    BridgeHarness app = BridgeHarness.start();
    String loopId = app.listen(NA, "loopRestart");
    String syncId = app.listen(NA, "timeSync");
    // totalCount 3 over 0.1 to 0.6 gives two restarts, with remainCount 2 and then 1, after which
    // playback runs on past 1.2 s.
    data(app.call(NA, "setLoopRange", json("start", 0.1, "end", 0.6, "totalCount", 3, "gapMs", 0)));
    data(app.call(NA, "load", json("src", wav("loop.wav", 30), "autoPlay", true)));
    assertTrue(app.waitFor(() -> last(app.events(syncId)).optDouble("time") > 1.2, 20000));
    List<Integer> counts = new ArrayList<>();
    for (JSONObject e : app.events(loopId)) counts.add(e.getInt("remainCount"));
    assertEquals("[2, 1]", counts.toString());

    // With no totalCount the restart reports remainCount -1, and the 3000 ms gap leaves the player
    // paused at 2.5 s before it jumps back below 1 s.
    data(app.call(NA, "setLoopRange", json("start", 0.1, "end", 2.5, "gapMs", 3000)));
    assertTrue(app.waitFor(() -> app.events(loopId).size() == 3, 20000));
    assertEquals(-1, last(app.events(loopId)).getInt("remainCount"));
    assertEquals("paused", data(app.call(NA, "getState", null)).optString("state"));
    assertTrue(num(app, "getCurrentTime", "time") >= 2.5);
    assertTrue(app.waitFor(() -> last(app.events(syncId)).optDouble("time") < 1, 20000));
    // After clearing, playback passes 2.7 s with no further loopRestart events.
    data(app.call(NA, "clearLoopRange", null));
    assertTrue(app.waitFor(() -> last(app.events(syncId)).optDouble("time") > 2.7, 20000));
    assertEquals(3, app.events(loopId).size());
  }

  @Test
  public void clearCacheEmptiesTheMediaAudioCacheAndACallBehindItRejects() throws Exception {
    BridgeHarness app = BridgeHarness.start();
    String src = wav("c.wav", 1);
    data(app.call(NA, "load", json("src", src)));
    // Loading fills media_audio_cache under the cache dir.
    File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "media_audio_cache");
    assertTrue(dir.list() != null && dir.list().length > 0);
    // pause passes its check on the plugin thread before clearCache releases the player on the UI thread.
    String cleared = app.post(NA, "clearCache", null);
    String paused = app.post(NA, "pause", null);
    app.awaitPluginThread();
    assertEquals("No audio loaded", error(app.awaitReply(paused)));
    assertTrue(data(app.awaitReply(cleared)).optBoolean("success"));
    // The whole folder is removed, not just its files.
    assertFalse(dir.exists());
    assertEquals("No audio loaded", error(app.call(NA, "getCurrentTime", null)));
  }
}
