/*
 * Tests the video downloader plugin against a local HTTP server created before each test. The
 * server counts hits per path and records each request's method, Cookie header and body. It
 * answers with the text "body of" plus the path, a Set-Cookie named after the path and a Reply
 * header, failing /bad with 500. The first test registers fake media tracks with Robolectric's
 * extractor so the download-and-merge path can run, then checks fallback with retries, reuse of a
 * finished output and rejection of a traversing file name. The second checks that native requests
 * send WebView cookies and keep the cookies responses set.
 */
package com.jalremex.videodownloader;

import static io.sytarex.words.BridgeHarness.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.webkit.CookieManager;
import com.sun.net.httpserver.HttpServer;
import io.sytarex.words.BridgeHarness;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoDownloaderPluginTest {
  /**
   * Concurrent because handler threads from the cached pool update it while the test thread reads.
   */
  private final Map<String, Integer> hits = new ConcurrentHashMap<>();
  /**
   * Stored as method|Cookie|body; a missing header concatenates as null, and an empty body leaves
   * a trailing bar, as in GET|sid=abc|.
   */
  private final Map<String, String> seen = new ConcurrentHashMap<>();
  private HttpServer server;
  private String base;

  @Before
  public void serve() throws IOException {
    // Port 0 lets the system pick a free port; base is built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      hits.merge(path, 1, Integer::sum);
      seen.put(path, exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("Cookie") + "|"
          + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      byte[] body = ("body of " + path).getBytes(StandardCharsets.UTF_8);
      // substring(1) drops the leading slash, so /get sets fresh=get, which the later POST must
      // send.
      exchange.getResponseHeaders().add("Set-Cookie", "fresh=" + path.substring(1) + "; Path=/");
      exchange.getResponseHeaders().add("Reply", "yes");
      // /bad gets 500, /post 201 and every other path 200, each with the body length declared up
      // front.
      exchange.sendResponseHeaders(path.equals("/bad") ? 500 : path.equals("/post") ? 201 : 200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stop() {
    server.stop(0);
  }

  /**
   * Registers a track for the file's path whose sample data is that many zero bytes.
   */
  private static void track(File file, MediaFormat format, int samples) {
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()), format, new byte[samples]);
  }

  @Test
  public void downloadsCandidatesWithRetriesAndMuxesIntoFilesFolder() throws Exception {
    BridgeHarness app = BridgeHarness.start();
    File cache = app.activity.getCacheDir();
    File output = new File(app.activity.getFilesDir(), "clip.mp4");
    // The temporary files are named from fileName plus _temp_v.mp4 and _temp_a.m4a; their 300 and
    // 120 sample bytes add up to the 420 bytes the output must have.
    track(new File(cache, "clip_temp_v.mp4"), MediaFormat.createVideoFormat("video/avc", 320, 240), 300);
    track(new File(cache, "clip_temp_a.m4a"), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), 120);
    // A one-byte track on the output path makes the finished file readable as media on the second
    // call.
    track(output, MediaFormat.createVideoFormat("video/avc", 320, 240), 1);

    // /bad is the first video candidate and always fails, so the download must fall back to /v
    // from videoUrls.
    JSONObject options = json("videoUrl", base + "/bad", "videoUrls", new JSONArray().put(base + "/v"),
        "audioUrl", base + "/a", "fileName", "clip");
    JSONObject reply = app.call("VideoDownloader", "downloadAndMerge", options);
    assertTrue(reply.toString(), reply.optBoolean("success"));
    assertEquals(output.getAbsolutePath(), reply.getJSONObject("data").getString("filePath"));
    // Three requests to /bad before falling back: the failing candidate is retried, not dropped
    // after one failure.
    assertEquals(3, (int) hits.get("/bad"));
    assertEquals(420, output.length());
    // The temporary video is removed once merged.
    assertFalse(new File(cache, "clip_temp_v.mp4").exists());

    // The muxed file is now there and valid: nothing is fetched again.
    reply = app.call("VideoDownloader", "downloadAndMerge", options);
    assertEquals(output.getAbsolutePath(), reply.getJSONObject("data").getString("filePath"));
    assertEquals(1, (int) hits.get("/v"));
    assertEquals(1, (int) hits.get("/a"));

    // A name climbing out of the folder is refused with an error message.
    options.put("fileName", "../../escape");
    reply = app.call("VideoDownloader", "downloadAndMerge", options);
    assertFalse(reply.toString(), reply.optBoolean("success"));
    assertTrue(reply.toString(), reply.getJSONObject("error").getString("message").contains("Invalid file name"));
  }

  @Test
  public void nativeRequestsCarryWebViewCookiesAndStoreSetCookie() throws Exception {
    BridgeHarness app = BridgeHarness.start();
    CookieManager.getInstance().setCookie(base, "sid=abc");

    JSONObject get = app.call("VideoDownloader", "makeNativeRequest", json("url", base + "/get"));
    assertTrue(get.toString(), get.optBoolean("success"));
    assertEquals(200, get.getJSONObject("data").getInt("status"));
    assertEquals("body of /get", get.getJSONObject("data").getString("data"));
    assertEquals("yes", get.getJSONObject("data").getJSONObject("headers").getString("Reply"));
    // The cookie set in the WebView store is sent; the GET has no body, hence the trailing bar.
    assertEquals("GET|sid=abc|", seen.get("/get"));

    JSONObject post = app.call("VideoDownloader", "makeNativeRequest",
        json("url", base + "/post", "method", "POST", "data", "{\"a\":1}"));
    assertEquals(201, post.getJSONObject("data").getInt("status"));
    // fresh=get arrives only because the GET's Set-Cookie was saved to the cookie store and sent
    // after sid.
    assertEquals("POST|sid=abc; fresh=get|{\"a\":1}", seen.get("/post"));
    // The POST's own Set-Cookie replaces fresh=get, having the same name and path.
    assertTrue(CookieManager.getInstance().getCookie(base).contains("fresh=post"));
  }
}
