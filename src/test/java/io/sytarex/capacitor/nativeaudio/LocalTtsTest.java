/*
 * Checks on-device narration end to end. The model is downloaded from a loopback server whose base
 * URL goes in through the jalremex.tts.baseUrl system property, set before the harness starts, and
 * is then verified. Two sentences are narrated over a loaded track, and afterwards the track is
 * back at its position. The playback looper of the plugin's ExoPlayer is paused by hand so the
 * test can pause the first clip before it ends. The static helpers event, tts and writeWav are
 * also used by CloudNarrationTest.
 */
package io.sytarex.capacitor.nativeaudio;

import static io.sytarex.words.BridgeHarness.data;
import static io.sytarex.words.BridgeHarness.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import androidx.media3.exoplayer.ExoPlayer;

import com.sun.net.httpserver.HttpServer;

import io.sytarex.words.BridgeHarness;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocalTtsTest {
  /**
   * Only the test method creates the server, so the cleanup checks for null.
   */
  private HttpServer server;

  @After
  public void stopServer() {
    if (server != null) server.stop(0);
    // Cleared so that later tests in the same JVM do not pick up this test's port.
    System.clearProperty("jalremex.tts.baseUrl");
  }

  static JSONObject tts(BridgeHarness app, Object... options) {
    return app.call("NativeAudio", "localTts", json(options));
  }

  /** The first event of this kind (and sentence index, when given), or null. */
  static JSONObject event(BridgeHarness app, String listener, String kind, int index) {
    // Events are scanned in arrival order; an index below 0 matches any index, and optInt reads a
    // missing index as 0, so an event without an index also matches index 0.
    for (JSONObject event : app.events(listener)) {
      if (event.optString("kind").equals(kind) && (index < 0 || event.optInt("index") == index)) return event;
    }
    return null;
  }

  static void writeWav(File file, int millis) throws IOException {
    // At 8000 Hz there are 8 samples per millisecond, so 500 ms gives 4000 zero samples, which is
    // silence.
    Files.write(file.toPath(), BridgeHarness.wav(8000, 8 * millis, i -> 0));
  }

  @Test
  public void downloadsTheModelAndNarratesOverTheInterruptedTrack() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.start();
    // The trailing slash lets model file paths be appended directly to the base.
    System.setProperty("jalremex.tts.baseUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/model/");
    BridgeHarness app = BridgeHarness.start();
    String events = app.listen("NativeAudio", "localTtsEvent");

    JSONObject model = data(tts(app, "action", "modelStatus")).getJSONObject("model");
    assertFalse(model.getBoolean("installed"));
    JSONObject file = model.getJSONArray("files").getJSONObject(0);
    // A zero-filled body of exactly the size that modelStatus lists; the route can only be
    // registered after that call because the path comes from it.
    byte[] body = new byte[file.getInt("size")];
    server.createContext("/model/" + file.getString("path"), exchange -> {
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    // Verification fails while the model is not yet downloaded.
    assertFalse(tts(app, "action", "verifyModel").optBoolean("success"));
    data(tts(app, "action", "download"));
    // Lets the download run and deliver its progress events to the listener.
    app.idle(50);
    List<JSONObject> progress = app.events(events);
    JSONObject last = progress.get(progress.size() - 1);
    assertEquals("complete", last.getString("phase"));
    assertEquals(body.length, last.getLong("received"));
    // More than one event shows progress was reported before the complete phase.
    assertTrue(progress.size() > 1);
    data(tts(app, "action", "verifyModel"));
    assertTrue(data(tts(app, "action", "modelStatus")).getJSONObject("model").getBoolean("installed"));

    // The track that the narration interrupts, at 1.5 s, with its own listening session.
    File track = new File(app.activity.getCacheDir(), "track.wav");
    writeWav(track, 3000);
    data(app.call("NativeAudio", "load", json("src", track.getPath())));
    data(app.call("NativeAudio", "seek", json("time", 1.5)));
    data(app.call("NativeAudio", "startListeningSession", json("sessionId", "track-1", "ownerId", "u1",
        "courseId", 7, "mediaId", "m1", "localDate", "2026-12-17", "timezone", "UTC")));

    // The playback thread waits until the clip has been paused, so the clip cannot end before.
    Field field = NativeAudioPlugin.class.getDeclaredField("player");
    field.setAccessible(true);
    ExoPlayer player = (ExoPlayer) field.get(app.activity.getBridge().getPlugin("NativeAudio").getInstance());
    ShadowLooper playback = shadowOf(player.getPlaybackLooper());
    // Pausing the shadow looper stops ExoPlayer's internal thread from advancing playback.
    playback.pause();
    JSONArray sentences = new JSONArray().put(json("text", "First sentence.", "start", 0, "end", 15))
        .put(json("text", "Second.", "start", 16, "end", 23));
    JSONObject state = data(tts(app, "action", "start", "sessionId", "n1", "engineId", "local",
        "sentences", sentences, "title", "Lesson", "mediaId", "narration:local:1", "ownerId", "u1",
        "courseId", 7, "rate", 1.0));
    // Starting narration ends the track's listening session, which shows up as an ended
    // checkpoint.
    assertTrue(state.getBoolean("active"));
    JSONArray checkpoints = data(app.call("NativeAudio", "getListeningCheckpoints", null)).getJSONArray("checkpoints");
    assertEquals("track-1", checkpoints.getJSONObject(0).getString("sessionId"));
    assertTrue(checkpoints.getJSONObject(0).getBoolean("ended"));
    // The stopClip event carries the first sentence's text.
    JSONObject stopClip = event(app, events, "stopClip", -1);
    assertEquals("First sentence.", stopClip.getString("text"));

    assertTrue(app.waitFor(() -> event(app, events, "clip", 0) != null, 10000));
    // The player now holds the first clip's file, at the path reported in the clip event.
    assertEquals(event(app, events, "clip", 0).getString("path"), player.getCurrentMediaItem().localConfiguration.uri.getPath());
    assertTrue(player.getPlayWhenReady());
    // Removing the model is refused while narration is running.
    assertFalse(tts(app, "action", "removeModel").optBoolean("success"));
    data(app.call("NativeAudio", "pause", null));
    assertTrue(app.waitFor(() -> event(app, events, "pause", -1) != null, 5000));
    assertFalse(player.getPlayWhenReady());
    // The looper is released only after the pause has taken effect, so the clip resumes from where
    // it was paused.
    playback.unPause();
    data(app.call("NativeAudio", "play", null));
    assertTrue(player.getPlayWhenReady());
    assertTrue(app.waitFor(() -> event(app, events, "clip", 1) != null, 15000));
    assertTrue(app.waitFor(() -> event(app, events, "stop", -1) != null, 15000));
    assertFalse(event(app, events, "stop", -1).getBoolean("active"));

    // The interrupted track is back at its position.
    assertEquals(track.getPath(), player.getCurrentMediaItem().localConfiguration.uri.getPath());
    // getCurrentTime is back at the 1.5 s that was seeked to before narration began.
    assertEquals(1.5, data(app.call("NativeAudio", "getCurrentTime", null)).getDouble("time"), 0.01);
    data(tts(app, "action", "removeModel"));
    assertFalse(data(tts(app, "action", "modelStatus")).getJSONObject("model").getBoolean("installed"));
  }
}
