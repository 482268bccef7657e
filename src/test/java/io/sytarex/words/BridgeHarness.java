package io.sytarex.words;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.media.AudioFormat;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntUnaryOperator;

/**
 * Host under Robolectric: starts MainActivity and plays the page's part on Capacitor's bridge,
 * posting messages to androidBridge and reading what Capacitor sends back to the WebView.
 */
public final class BridgeHarness {
  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  private final MessageHandler handler;
  private int nextCallbackId;
  private static int largestWav = 65536;

  private BridgeHarness(ActivityController<MainActivity> controller) {
    this.controller = controller;
    this.activity = controller.get();
    this.handler = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
  }

  public static BridgeHarness start() {
    RecordingWebView.SCRIPTS.clear();
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    BridgeHarness harness = new BridgeHarness(Robolectric.buildActivity(MainActivity.class).setup());
    harness.idle(50);
    return harness;
  }

  public WebView webView() {
    return activity.getBridge().getWebView();
  }

  /** Posts one message as native-bridge.js does and returns its callback id. */
  public String post(String pluginId, String methodName, JSONObject options) {
    String callbackId = String.valueOf(++nextCallbackId);
    JSONObject message = new JSONObject();
    try {
      message.put("type", "message").put("callbackId", callbackId).put("pluginId", pluginId)
          .put("methodName", methodName).put("options", options == null ? new JSONObject() : options);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    postMessage(message.toString());
    return callbackId;
  }

  /** Posts a message, as native-bridge.js posts it to androidBridge. */
  public void postMessage(String message) {
    handler.postMessage(message);
  }

  /** Posts a message and waits for its reply: {success, data} or {success: false, error}. */
  public JSONObject call(String pluginId, String methodName, JSONObject options) {
    return awaitReply(post(pluginId, methodName, options));
  }

  /** Waits for the first reply to a posted message. */
  public JSONObject awaitReply(String callbackId) {
    waitFor(() -> !replies(callbackId).isEmpty(), 20000);
    List<JSONObject> replies = replies(callbackId);
    if (replies.isEmpty()) throw new AssertionError("No reply to message " + callbackId);
    return replies.get(0);
  }

  /** Asserts that a reply succeeded and returns its data. */
  public static JSONObject data(JSONObject reply) {
    if (!reply.optBoolean("success")) throw new AssertionError(reply.toString());
    return reply.optJSONObject("data");
  }

  /** Adds a listener as the page does; its events arrive under the returned callback id. */
  public String listen(String pluginId, String eventName) {
    return post(pluginId, "addListener", json("eventName", eventName));
  }

  /** Every message sent back to the WebView for this callback id, in order. */
  public List<JSONObject> replies(String callbackId) {
    List<JSONObject> found = new ArrayList<>();
    for (String script : scripts()) {
      if (!script.startsWith("window.Capacitor.fromNative(")) continue;
      try {
        JSONObject reply = new JSONObject(script.substring(28, script.length() - 1));
        if (callbackId.equals(reply.optString("callbackId"))) found.add(reply);
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
    }
    return found;
  }

  /** The data of each event delivered to a listener. */
  public List<JSONObject> events(String callbackId) {
    List<JSONObject> data = new ArrayList<>();
    for (JSONObject reply : replies(callbackId)) data.add(reply.optJSONObject("data"));
    return data;
  }

  /** Waits until at least count events have arrived for the listener, then returns them all. */
  public List<JSONObject> awaitEvents(String callbackId, int count) {
    waitFor(() -> replies(callbackId).size() >= count, 20000);
    return events(callbackId);
  }

  public List<String> scripts() {
    synchronized (RecordingWebView.SCRIPTS) {
      List<String> scripts = new ArrayList<>();
      for (Object[] entry : RecordingWebView.SCRIPTS) scripts.add((String) entry[0]);
      return scripts;
    }
  }

  /** Runs the WebView's side of evaluateJavascript for each script containing text. */
  @SuppressWarnings("unchecked")
  public int runScripts(String text, String result) {
    List<Object[]> pending = new ArrayList<>();
    synchronized (RecordingWebView.SCRIPTS) {
      for (Object[] entry : RecordingWebView.SCRIPTS) {
        if (((String) entry[0]).contains(text) && entry[1] != null) pending.add(entry);
      }
    }
    for (Object[] entry : pending) {
      ValueCallback<String> callback = (ValueCallback<String>) entry[1];
      entry[1] = null;
      callback.onReceiveValue(result);
    }
    return pending.size();
  }

  /** Runs the main looper on its fake clock, in small steps. */
  public void idle(long millis) {
    for (long step = 0; step < millis; step += 10) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
  }

  /** Waits in real time until the plugin thread has handled every message posted so far. */
  public void awaitPluginThread() throws InterruptedException {
    CountDownLatch handled = new CountDownLatch(1);
    activity.getBridge().execute(handled::countDown);
    if (!handled.await(5, TimeUnit.SECONDS)) throw new AssertionError("Plugin thread is still busy");
  }

  /** Idles the main looper until the condition holds or the real-time limit passes. */
  public boolean waitFor(BooleanSupplier condition, long limitMillis) {
    long deadline = System.currentTimeMillis() + limitMillis;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) return false;
      idle(10);
      try {
        Thread.sleep(2);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return true;
  }

  /**
   * Registers a 16-bit PCM WAV file with Robolectric's MediaExtractor and an audio/raw decoder, which
   * stand in for the device's codecs. One buffer holds the whole file, as the shadow gives no sample times.
   */
  private static void registerWav(String path) throws IOException {
    ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN);
    int channels = 1, rate = 0;
    byte[] pcm = new byte[0];
    for (int chunk = 12; chunk + 8 <= wav.limit(); chunk += 8 + wav.getInt(chunk + 4)) {
      String id = new String(wav.array(), chunk, 4, StandardCharsets.US_ASCII);
      if (id.equals("fmt ")) {
        channels = wav.getShort(chunk + 10);
        rate = wav.getInt(chunk + 12);
      } else if (id.equals("data")) {
        pcm = Arrays.copyOfRange(wav.array(), chunk + 8, Math.min(wav.limit(), chunk + 8 + wav.getInt(chunk + 4)));
      }
    }
    MediaFormat format = MediaFormat.createAudioFormat("audio/raw", rate, channels);
    format.setLong(MediaFormat.KEY_DURATION, pcm.length / (2L * channels) * 1000000L / rate);
    format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm);
    largestWav = Math.max(largestWav, pcm.length);
    ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(largestWav, largestWav, (in, out) -> out.put(in)));
  }

  /** A mono 16-bit PCM WAV file's bytes, each sample's value given by sample. */
  public static byte[] wav(int rate, int samples, IntUnaryOperator sample) {
    ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
    b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
        .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
        .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
    for (int i = 0; i < samples; i++) b.putShort((short) sample.applyAsInt(i));
    return b.array();
  }

  public static JSONObject json(Object... keysAndValues) {
    JSONObject object = new JSONObject();
    try {
      for (int i = 0; i < keysAndValues.length; i += 2) object.put((String) keysAndValues[i], keysAndValues[i + 1]);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    return object;
  }

  /** Keeps every script the app evaluates, with its callback, where ShadowWebView keeps only the last. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    static final List<Object[]> SCRIPTS = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      super.evaluateJavascript(script, callback);
      synchronized (SCRIPTS) {
        SCRIPTS.add(new Object[] {script, callback});
      }
    }
  }

  /**
   * Registers a WAV file that has no track yet when MediaExtractor opens it, as a device would read it,
   * so files that the app writes itself are read too.
   */
  @Implements(MediaExtractor.class)
  public static class WavExtractor extends ShadowMediaExtractor {
    @Implementation
    @Override
    protected void setDataSource(String path) {
      super.setDataSource(path);
      try {
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        if (getTrackCount() > 0 || bytes.length <= 44 || !new String(bytes, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) return;
        registerWav(path);
      } catch (IOException e) {
        // Like a device, a missing file yields no tracks here.
        return;
      }
      super.setDataSource(path);
    }
  }

  /** Robolectric has no WebView provider, so ServiceWorkerController.getInstance would throw. */
  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
      };
    }
  }
}
