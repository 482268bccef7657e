/*
 * Tests the plugin's system-facing parts: media session metadata and the notification with artwork
 * fetched once, subtitle cues that become the session's artist line, the floating-lyrics overlay
 * service and its permission, short clip playback, and the foreground AudioPlaybackService with
 * its notification buttons. The field helper reads private and library-internal state by
 * reflection. The RoutedController shadow sends a controller's key event to the session stored in
 * its static field, which the last test sets before pressing notification buttons. The shared
 * audio cache is released after each test.
 */
package io.sytarex.capacitor.nativeaudio;

import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ARTIST;
import static io.sytarex.words.BridgeHarness.data;
import static io.sytarex.words.BridgeHarness.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.session.MediaController;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import io.sytarex.words.BridgeHarness;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeAudioPlaybackTest.PacedAudioTrack.class, NativeAudioSessionTest.RoutedController.class})
public class NativeAudioSessionTest {
  private static final String NA = "NativeAudio";

  @After
  public void releaseCache() {
    AudioCacheManager.release();
  }

  // Starts a harness and loads a sine WAV of the given length without autoPlay.
  static BridgeHarness loaded(double seconds) throws Exception {
    BridgeHarness app = BridgeHarness.start();
    data(app.call(NA, "load", json("src", NativeAudioPlaybackTest.wav("long.wav", seconds))));
    return app;
  }

  static Object field(Object o, String name) throws Exception {
    // Walks from the object's class up through its superclasses and returns the first field with
    // that name; NoSuchFieldException is rethrown once the top class, whose superclass is null,
    // also lacks it.
    for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
      } catch (NoSuchFieldException e) {
        if (c.getSuperclass() == null) throw e;
      }
    }
  }

  static MediaSessionCompat session(BridgeHarness app) throws Exception {
    // The plugin's private mediaSession field.
    return (MediaSessionCompat) field(app.activity.getBridge().getPlugin(NA).getInstance(), "mediaSession");
  }

  /** What the session publishes; Robolectric's MediaController does not see it. */
  static MediaMetadataCompat metadata(BridgeHarness app) {
    try {
      // Reads MediaSessionCompat's internal mImpl.mMetadata and wraps checked exceptions, so the
      // helper can be called inside waitFor lambdas.
      return (MediaMetadataCompat) field(field(session(app), "mImpl"), "mMetadata");
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** The label of the floating-lyrics custom action that the session publishes. */
  static String lyricsAction(BridgeHarness app) throws Exception {
    // Reads the first custom action from the internal playback state.
    PlaybackStateCompat state = (PlaybackStateCompat) field(field(session(app), "mImpl"), "mPlaybackState");
    return state.getCustomActions().get(0).getName().toString();
  }

  /**
   * Robolectric has no media session service, which on a device hands a controller's key event to
   * the session it controls; here it goes to the session the test names.
   */
  @Implements(MediaController.class)
  public static class RoutedController extends ShadowMediaController {
    /**
     * Static, so the session must be assigned before any key event is sent, and it stays set for
     * the rest of the JVM.
     */
    static Object session;

    @Implementation
    protected boolean dispatchMediaButtonEvent(KeyEvent key) throws Exception {
      Object stub = field(session, "mCbStub");
      // Calls the session's binder stub directly with an ACTION_MEDIA_BUTTON intent carrying the
      // key, the way the system would deliver it.
      stub.getClass().getMethod("onMediaButton", String.class, int.class, int.class, Intent.class, int.class, ResultReceiver.class)
          .invoke(stub, "com.android.systemui", 1, 1000, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key), 0, null);
      return true;
    }
  }

  static Notification notification() {
    NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    // Notification id 7890, the same id the foreground service posts under.
    return shadowOf(nm).getNotification(7890);
  }

  static Intent started(Class<?> service) {
    // Consumes the queue of started-service intents until one matches; intents for other services
    // are dropped on the way, and null means none matched.
    for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
      if (service.getName().equals(i.getComponent().getClassName())) return i;
    }
    return null;
  }

  @Test
  public void nowPlayingFillsSessionAndNotificationAndDownloadsArtworkOnce() throws Exception {
    // An 8x8 PNG served from the loopback server; hits counts how many times it is fetched.
    BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    AtomicInteger hits = new AtomicInteger();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/art.png", ex -> {
      hits.incrementAndGet();
      ex.sendResponseHeaders(200, png.size());
      ex.getResponseBody().write(png.toByteArray());
      ex.close();
    });
    server.start();
    try {
      BridgeHarness app = loaded(3);
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/art.png";
      data(app.call(NA, "setNowPlayingInfo", json("title", "Lesson 1", "artist", "Ann", "artworkUrl", url)));
      MediaMetadataCompat meta = metadata(app);
      assertEquals("Lesson 1", meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
      assertEquals("Ann", meta.getString(METADATA_KEY_ARTIST));
      // No duration sent: the player's is used.
      assertEquals(3000, meta.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
      assertEquals("Lesson 1", notification().extras.getString(Notification.EXTRA_TITLE));
      assertEquals("Ann", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

      // The artwork arrives asynchronously, so the test waits for the bitmap.
      assertTrue(app.waitFor(() -> metadata(app).getBitmap(MediaMetadataCompat.METADATA_KEY_ART) != null, 10000));
      assertNotNull(notification().getLargeIcon());
      // The same URL again keeps the bitmap and is not fetched twice.
      data(app.call(NA, "setNowPlayingInfo", json("title", "Lesson 2", "duration", 9.5, "artworkUrl", url)));
      app.idle(200);
      assertEquals(1, hits.get());
      // A duration of 9.5 s becomes 9500 ms.
      assertEquals(9500, metadata(app).getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
      assertNotNull(metadata(app).getBitmap(MediaMetadataCompat.METADATA_KEY_ART));
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void subtitlesShowInOrderAsPlaybackPassesThemUntilCleared() throws Exception {
    BridgeHarness app = loaded(4);
    // A call without a non-empty entries array is rejected.
    assertFalse(app.call(NA, "setSubtitleData", json("cues", new JSONArray())).optBoolean("success"));
    // The cues are out of order, and "bad" has zero length inside the window of "one"; the
    // expected sequence is one then two.
    JSONArray cues = new JSONArray()
        .put(json("text", "two", "start", 1.5, "end", 2.5))
        .put(json("text", "bad", "start", 1.2, "end", 1.2))
        .put(json("text", "one", "start", 0.5, "end", 1.5))
        .put(json("text", "three", "start", 3.0, "end", 3.8));
    data(app.call(NA, "setSubtitleData", json("entries", cues)));
    data(app.call(NA, "play", null));
    List<String> seen = new ArrayList<>();
    // Each poll records the artist line only when it changes, which gives the order in which lines
    // were shown.
    assertTrue(app.waitFor(() -> {
      MediaMetadataCompat m = metadata(app);
      String line = m == null ? null : m.getString(METADATA_KEY_ARTIST);
      if (line != null && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(line))) seen.add(line);
      return seen.contains("two");
    }, 20000));
    assertEquals("two", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // After clearing, "three" is never shown and the line stays at "two" through the end.
    data(app.call(NA, "clearSubtitleData", null));
    String ended = app.listen(NA, "ended");
    assertTrue(app.waitFor(() -> !app.events(ended).isEmpty(), 20000));
    assertEquals(Arrays.asList("one", "two"), seen);
    assertEquals("two", metadata(app).getString(METADATA_KEY_ARTIST));
  }

  @Test
  public void floatingLyricsNeedOverlayPermissionAndShowTheCurrentLine() throws Exception {
    BridgeHarness app = loaded(3);
    String state = app.listen(NA, "floatingLyricsStateChange");
    // Without overlay permission, toggling fails and no lyrics service is started.
    ShadowSettings.setCanDrawOverlays(false);
    assertFalse(data(app.call(NA, "checkFloatingPermission", null)).optBoolean("granted"));
    assertFalse(app.call(NA, "toggleFloatingLyrics", null).optBoolean("success"));
    assertNull(started(FloatingLyricsService.class));
    data(app.call(NA, "requestFloatingPermission", null));
    // Requesting permission opens the system overlay-permission screen.
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

    ShadowSettings.setCanDrawOverlays(true);
    assertTrue(data(app.call(NA, "checkFloatingPermission", null)).optBoolean("granted"));
    data(app.call(NA, "setNowPlayingInfo", json("title", "Lesson", "artist", "Line one")));
    assertTrue(data(app.call(NA, "toggleFloatingLyrics", null)).optBoolean("enabled"));
    // Robolectric does not run started services itself, so the service is built from the recorded
    // intent.
    ServiceController<FloatingLyricsService> window =
        Robolectric.buildService(FloatingLyricsService.class, started(FloatingLyricsService.class)).create().startCommand(0, 1);
    app.idle(50);
    assertTrue(data(app.call(NA, "isFloatingLyricsActive", null)).optBoolean("active"));
    WindowManager wm = (WindowManager) window.get().getSystemService(WindowManager.class);
    List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    View overlay = null;
    // The overlay is the view added with the application-overlay window type.
    for (View v : views) if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) overlay = v;
    // The overlay's first child holds the current line, seeded from the now-playing artist.
    TextView line = (TextView) ((ViewGroup) overlay).getChildAt(0);
    assertEquals("Line one", line.getText().toString());
    // A subtitle reached while the window is open replaces the line.
    data(app.call(NA, "setSubtitleData", json("entries", new JSONArray().put(json("text", "Line two", "start", 1, "end", 2)))));
    // Seeking to 1.5 s lands inside the 1 to 2 s cue.
    data(app.call(NA, "seek", json("time", 1.5)));
    app.idle(50);
    assertEquals("Line two", line.getText().toString());

    assertFalse(data(app.call(NA, "toggleFloatingLyrics", null)).optBoolean("enabled"));
    // Toggling off asks for the service to stop; the test then destroys it itself to remove the
    // window.
    assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    window.destroy();
    app.idle(50);
    assertFalse(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(overlay));
    assertFalse(data(app.call(NA, "isFloatingLyricsActive", null)).optBoolean("active"));
    // Exactly two state events are sent, first active and then inactive.
    assertEquals("[{\"active\":true}, {\"active\":false}]", app.events(state).toString());
  }

  @Test
  public void shortClipsEndAtEndTimeOrAtTheEnd() throws Exception {
    BridgeHarness app = BridgeHarness.start();
    String ended = app.listen(NA, "shortAudioEnded");
    // An empty src is rejected.
    assertFalse(app.call(NA, "playShortAudio", json("src", "")).optBoolean("success"));
    String clip = NativeAudioPlaybackTest.wav("clip.wav", 30);
    // Measured on the fake clock, which PacedAudioTrack ties to playing time.
    long from = SystemClock.uptimeMillis();
    data(app.call(NA, "playShortAudio", json("src", clip, "startTime", 1.0, "endTime", 2.0)));
    assertTrue(app.waitFor(() -> app.events(ended).size() == 1, 20000));
    long took = SystemClock.uptimeMillis() - from;
    // Stopped at endTime: the clip's end lies 29 s of playing beyond its start.
    assertTrue("took " + took, took < 20000);

    // With no endTime, a 0.3 s clip ends at its end.
    data(app.call(NA, "playShortAudio", json("src", NativeAudioPlaybackTest.wav("short.wav", 0.3))));
    assertTrue(app.waitFor(() -> app.events(ended).size() == 2, 20000));

    data(app.call(NA, "playShortAudio", json("src", clip)));
    data(app.call(NA, "stopShortAudio", null));
    // A stopped clip sends no ended event, even 3.5 s later.
    app.idle(3500);
    assertEquals(2, app.events(ended).size());

    // A clip stopped before it is ready rejects its call.
    String early = app.post(NA, "playShortAudio", json("src", clip));
    String stopped = app.post(NA, "stopShortAudio", null);
    app.awaitPluginThread();
    assertFalse(app.awaitReply(early).optBoolean("success"));
    data(app.awaitReply(stopped));
  }

  @Test
  public void backgroundServiceShowsTheMediaNotificationAndRelaysButtons() throws Exception {
    // Overlay permission lets the notification's lyrics action start the floating service.
    ShadowSettings.setCanDrawOverlays(true);
    BridgeHarness app = loaded(3);
    String remote = app.listen(NA, "remoteCommand");
    data(app.call(NA, "play", null));
    ServiceController<AudioPlaybackService> service =
        Robolectric.buildService(AudioPlaybackService.class, started(AudioPlaybackService.class)).create().startCommand(0, 1);
    Notification shown = shadowOf(service.get()).getLastForegroundNotification();
    // The foreground notification uses id 7890, of the media-playback service type, and carries
    // the session token.
    assertEquals(7890, shadowOf(service.get()).getLastForegroundNotificationId());
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service.get().getForegroundServiceType());
    assertEquals(session(app).getSessionToken().getToken(), shown.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));

    // actions[3] toggles floating lyrics; its title is checked in both states, and sending it
    // starts FloatingLyricsService.
    assertEquals("开启字幕", shown.actions[3].title.toString());
    shown.actions[3].actionIntent.send();
    app.idle(50);
    ServiceController<FloatingLyricsService> window =
        Robolectric.buildService(FloatingLyricsService.class, started(FloatingLyricsService.class)).create();
    app.idle(50);
    assertEquals("关闭字幕", notification().actions[3].title.toString());
    // The session's custom action label changes together with the notification button.
    assertEquals("关闭悬浮", lyricsAction(app));
    notification().actions[3].actionIntent.send();
    app.idle(50);
    assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    window.destroy();
    app.idle(50);
    assertEquals("开启字幕", notification().actions[3].title.toString());
    assertEquals("开启悬浮", lyricsAction(app));

    // Calls the session stub's transport methods directly, as a system controller would, giving
    // the commands play, pause, next and prev.
    Object stub = field(session(app).getMediaSession(), "mCbStub");
    for (String command : new String[] {"onPlay", "onPause", "onNext", "onPrevious"}) {
      stub.getClass().getMethod(command, String.class, int.class, int.class).invoke(stub, "com.android.systemui", 1, 1000);
      app.idle(50);
    }
    // The notification's own buttons are media-button broadcasts, which the service hands to the session.
    data(app.call(NA, "play", null));
    RoutedController.session = session(app).getMediaSession();
    Notification playing = notification();
    // actions[2] and then actions[1] while playing produce next and pause, which leaves the player
    // paused.
    playing.actions[2].actionIntent.send();
    playing.actions[1].actionIntent.send();
    app.idle(50);
    assertEquals("paused", data(app.call(NA, "getState", null)).optString("state"));
    List<String> commands = new ArrayList<>();
    for (JSONObject e : app.events(remote)) commands.add(e.optString("command"));
    // The four direct calls followed by the two notification buttons, in the order they were sent.
    assertEquals(Arrays.asList("play", "pause", "next", "prev", "next", "pause"), commands);
    service.destroy();
  }
}
