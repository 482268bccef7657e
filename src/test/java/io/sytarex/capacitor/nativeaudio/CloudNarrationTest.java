/*
 * Checks cloud narration against a loopback HttpServer that records each request's path and body.
 * For JSON requests the server answers with an audio URL, a SHA-256 and a duration, and under
 * /audio/ it serves the cached WAV. The first test drives a whole cloud session through the
 * bridge: the first sentence's clip is fetched, verified and written, while the second sentence's
 * bad checksum ends the session with an error. The second test calls CloudNarrationDownload
 * directly to cover credential refusal, non-200 refusal and cancellation. The request list and the
 * release latch are shared between the server's pool threads and the test thread.
 */
package io.sytarex.capacitor.nativeaudio;

import static io.sytarex.words.BridgeHarness.data;
import static io.sytarex.capacitor.nativeaudio.LocalTtsTest.event;
import static io.sytarex.words.BridgeHarness.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.sytarex.words.BridgeHarness;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudNarrationTest {
  private HttpServer server;
  /**
   * Synchronized because the handler adds from pool threads while the test reads; each entry is
   * the path, a space, then the raw request body.
   */
  private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
  /**
   * Holds a /slow request for up to 10 s; its count stays 1 until stopServer, so the cancel test
   * can prove the handler was still waiting when fetch returned.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  private String base;

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the system pick a free port; base is built from the real port only after start.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      String request = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
      requests.add(path + " " + request);
      byte[] body = new byte[0];
      // Only /speak and /audio/ paths get 200; any other path, such as /other or /slow, gets 203
      // with the same JSON body, so a client that accepts any 2xx would wrongly pass.
      int status = path.equals("/speak") || path.startsWith("/audio/") ? 200 : 203;
      try {
        // The await result is ignored: the reply goes out after release or after 10 s, whichever
        // comes first.
        if (path.equals("/slow")) release.await(10, TimeUnit.SECONDS);
        if (path.startsWith("/audio/")) {
          body = Files.readAllBytes(wav().toPath());
        } else {
          // Sentence 16-23 gets a wrong checksum.
          String sha = request.contains("\"start\":16") ? "00" : sha256(Files.readAllBytes(wav().toPath()));
          // audioUrl is relative, so for start 0 "audio/0" resolved against base/speak gives
          // base/audio/0, the second recorded request; durationMs 500 matches the 500 ms WAV.
          body = json("audioUrl", "audio/" + new JSONObject(request).getInt("start"), "audioSha256", sha,
              "durationMs", 500).toString().getBytes("UTF-8");
        }
      } catch (Exception error) {
        // Any failure here, for example a body that is not JSON, becomes a 500 with an empty body.
        status = 500;
      }
      // A length of -1 tells HttpServer the response has no body; writing the empty array then
      // sends nothing.
      exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stopServer() {
    release.countDown();
    server.stop(0);
  }

  /**
   * Writes the 500 ms silent WAV once into the cache dir and reuses it, so the served bytes, the
   * checksum and the assertions all come from one file.
   */
  private static File wav() throws Exception {
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cloud.wav");
    if (!file.exists()) LocalTtsTest.writeWav(file, 500);
    return file;
  }

  /**
   * Lower-case hex; masking with 0xff turns a negative byte such as -1 into 255, which formats as
   * "ff" rather than a sign-extended value.
   */
  private static String sha256(byte[] bytes) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", value & 0xff));
    return hex.toString();
  }

  /**
   * The path where the plugin writes a sentence's clip, local-tts/generation-index.wav in the
   * cache dir; the first session in a fresh harness uses generation 1.
   */
  private static File clip(int generation, int index) {
    return new File(RuntimeEnvironment.getApplication().getCacheDir(), "local-tts/" + generation + "-" + index + ".wav");
  }

  @Test
  public void cloudSessionFetchesEachSentenceAndAWrongChecksumFailsItsClip() throws Exception {
    BridgeHarness app = BridgeHarness.start();
    String events = app.listen("NativeAudio", "localTtsEvent");
    JSONArray sentences = new JSONArray().put(json("text", "Hello there.", "start", 0, "end", 12))
        .put(json("text", "Again.", "start", 16, "end", 23));
    // The ticket travels in the connection object and comes back inside each /speak request body.
    data(app.call("NativeAudio", "localTts", json("action", "start", "sessionId", "c1", "engineId", "cloud",
        "sentences", sentences, "title", "Lesson", "mediaId", "narration:cloud:1", "ownerId", "u1", "courseId", 7,
        "connection", json("endpoint", base + "/speak", "ticket", "t-1"))));

    assertTrue(app.waitFor(() -> event(app, events, "clip", 0) != null, 10000));
    JSONObject clip = event(app, events, "clip", 0);
    assertEquals(clip(1, 0).getPath(), clip.getString("path"));
    assertEquals(0.5, clip.getDouble("duration"), 0.001);
    assertArrayEquals(Files.readAllBytes(wav().toPath()), Files.readAllBytes(clip(1, 0).toPath()));
    // "/speak " is 7 characters, so substring(7) is the JSON body; both sides are reparsed so key
    // order cannot matter. The body holds ticket, start and end, but not the text.
    assertEquals(new JSONObject("{\"ticket\":\"t-1\",\"start\":0,\"end\":12}").toString(),
        new JSONObject(requests.get(0).substring(7)).toString());
    // The audio fetch sends no body, which is why the entry ends in a bare space.
    assertEquals("/audio/0 ", requests.get(1));

    // The first clip plays to its end; the second sentence's audio fails its checksum.
    assertTrue(app.waitFor(() -> event(app, events, "stop", -1) != null, 10000));
    assertFalse(event(app, events, "stop", -1).getBoolean("active"));
    // The error text is the plugin's fixed message for a failed cloud narration.
    assertEquals("在线朗读失败，请检查网络或重新选择音色", event(app, events, "stop", -1).getString("error"));
    // A failed sentence leaves no clip event, no final file and no leftover .part file.
    assertNull(event(app, events, "clip", 1));
    assertFalse(clip(1, 1).exists());
    assertFalse(new File(clip(1, 1) + ".part").exists());
  }

  @Test
  public void downloadRefusesCredentialsFailsOnNon200AndCancels() throws Exception {
    CloudNarrationDownload download = new CloudNarrationDownload();
    String destination = new File(RuntimeEnvironment.getApplication().getCacheDir(), "one.wav").getPath();
    // The tail of every fetch argument: it adds the sentence range and destination and closes the
    // object that "{\"connection\":" opens.
    String sentence = ",\"sentence\":{\"start\":0,\"end\":3},\"destination\":" + JSONObject.quote(destination) + "}";

    // Adds user info to the URL; it is refused before any connection, which is why no request is
    // recorded.
    String withCredentials = base.replace("//", "//user:secret@") + "/speak";
    assertTrue(download.fetch("{\"connection\":" + json("endpoint", withCredentials, "ticket", "t") + sentence).contains("error"));
    assertTrue(requests.isEmpty());

    // The same reply under 203 is refused.
    assertTrue(download.fetch("{\"connection\":" + json("endpoint", base + "/other", "ticket", "t") + sentence).contains("error"));
    // /other reached the server, so one request is recorded, yet its 203 still yields an error.
    assertEquals(1, requests.size());

    Future<String> slow = Executors.newSingleThreadExecutor().submit(() ->
        download.fetch("{\"connection\":" + json("endpoint", base + "/slow", "ticket", "t") + sentence));
    // Polls for up to about 5 s until the /slow request arrives, so cancel hits a request that is
    // in flight.
    for (int wait = 0; wait < 1000 && requests.size() < 2; wait++) Thread.sleep(5);
    download.cancel();
    assertTrue(slow.get(5, TimeUnit.SECONDS).contains("error"));
    // The latch was never counted down, so fetch returned because of cancel and not because the
    // server replied.
    assertEquals(1, release.getCount());
    assertFalse(new File(destination).exists());
  }
}
