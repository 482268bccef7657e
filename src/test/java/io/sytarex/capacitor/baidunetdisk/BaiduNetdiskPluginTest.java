/*
 * Tests the netdisk download plugin against a local HTTP server that serves a fixed 200,000-byte
 * body and logs each request's query, User-Agent and Range. The first test checks that configure
 * needs a token. It then downloads into the import folder under the cache: resuming a .part file
 * through a 206, restarting when the server answers 200, and replacing a finished file of the same
 * name. It also checks progress and completion events, the path guard on deletion and two
 * operations that answer with disabled codes. The second test cancels a slow download and expects
 * the pending call to fail with a failure event.
 */
package io.sytarex.capacitor.baidunetdisk;

import static io.sytarex.words.BridgeHarness.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import io.sytarex.words.BridgeHarness;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaiduNetdiskPluginTest {
  /**
   * Static and refilled in each set-up with the same values, so writePart and the assertions share
   * one known body.
   */
  private static final byte[] BODY = new byte[200_000];
  /**
   * Synchronized because handler threads append while the test reads.
   */
  private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
  private HttpServer server;
  private String base;

  @Before
  public void serve() throws IOException {
    // The byte values wrap as i grows, so a resume at the wrong offset fails the byte-for-byte
    // comparison.
    for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) (i * 7);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      String range = exchange.getRequestHeaders().getFirst("Range");
      requests.add(exchange.getRequestURI().getQuery() + "|" + exchange.getRequestHeaders().getFirst("User-Agent") + "|" + range);
      // Only /partial honours Range, with 416 for a range past the end; the others answer 200 with
      // the whole body.
      int from = range != null && path.equals("/partial") ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
      // Past the end gives 416 with no body; a start above 0 gives 206 with the rest, e.g. 150,000
      // bytes from 50,000; otherwise 200 with everything.
      exchange.sendResponseHeaders(from >= BODY.length ? 416 : from > 0 ? 206 : 200, from >= BODY.length ? -1 : BODY.length - from);
      try (OutputStream out = exchange.getResponseBody()) {
        // /slow trickles the body over about 10 s, so a download is still running when cancelled.
        boolean slow = path.equals("/slow");
        // Normal paths write the rest in one step; /slow writes 1000 bytes at a time with 50 ms
        // pauses, 200 steps in all.
        for (int step = slow ? 1000 : BODY.length - from; from < BODY.length; from += step) {
          out.write(BODY, from, step);
          out.flush();
          if (slow) Thread.sleep(50);
        }
      } catch (IOException | InterruptedException ignored) {
        // The client went away.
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
   * Leaves a true prefix of the body, as an interrupted download would.
   */
  private static void writePart(File file, int length) throws IOException {
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(BODY, 0, length);
    }
  }

  /**
   * Asserts the call failed and returns its error code for comparison.
   */
  private static String code(JSONObject reply) {
    assertFalse(reply.toString(), reply.optBoolean("success"));
    return reply.optJSONObject("error").optString("code");
  }

  @Test
  public void downloadsWithTokenResumingOn206RestartingOn200AndGuardsItsFolder() throws Exception {
    BridgeHarness app = BridgeHarness.start();
    assertEquals("MISSING_ACCESS_TOKEN", code(app.call("BaiduNetdisk", "configure", json())));
    assertTrue(app.call("BaiduNetdisk", "configure", json("accessToken", "tok")).optBoolean("success"));

    File dir = new File(app.activity.getCacheDir(), "baidu-netdisk-import");
    // mkdirs returns true only if the folder did not exist, so it starts empty before the part
    // file is placed.
    assertTrue(dir.mkdirs());
    File file = new File(dir, "part.bin");
    File part = new File(dir, "part.bin.part");
    // The 50,000-byte part file sits beside the target under the same name plus .part.
    writePart(part, 50_000);
    String progress = app.listen("BaiduNetdisk", "downloadProgress");
    String completed = app.listen("BaiduNetdisk", "downloadCompleted");
    JSONObject reply = app.call("BaiduNetdisk", "downloadFile",
        json("dlink", base + "/partial?x=1", "fileName", "part.bin", "taskId", "t1"));
    assertTrue(reply.toString(), reply.optBoolean("success"));
    assertEquals(file.getAbsolutePath(), reply.getJSONObject("data").getString("path"));
    assertEquals(BODY.length, reply.getJSONObject("data").getLong("size"));
    assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    // The dlink's own query is kept with the configured token appended, and the range starts at
    // the part file's length.
    assertEquals("x=1&access_token=tok|pan.baidu.com|bytes=50000-", requests.get(0));
    List<JSONObject> events = app.events(progress);
    // Progress counts the resumed bytes and reports the whole size as total, not the 150,000
    // remaining.
    assertTrue(events.get(0).getLong("bytesDownloaded") > 50_000);
    assertEquals(BODY.length, events.get(0).getLong("totalBytes"));
    assertEquals(1.0, events.get(events.size() - 1).getDouble("percent"), 0);
    assertEquals("t1", app.events(completed).get(0).getString("taskId"));

    // The part file is gone once the download completes.
    assertFalse(part.exists());

    // The server ignores the Range header: the partial file is written again from the start.
    writePart(part, 50_000);
    reply = app.call("BaiduNetdisk", "downloadFile", json("dlink", base + "/full", "fileName", "part.bin"));
    assertEquals(BODY.length, reply.getJSONObject("data").getLong("size"));
    assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    // The range was still asked for, but the result equals the body; appending the 200 response to
    // the part file would have made 250,000 bytes.
    assertTrue(requests.get(1).endsWith("|bytes=50000-"));

    // A finished file of the same name is no resume point: an earlier, different file is replaced
    // whole, and downloading the same file again asks for no range past its end.
    Files.write(file.toPath(), new byte[50_000]);
    for (int i = 0; i < 2; i++) {
      reply = app.call("BaiduNetdisk", "downloadFile", json("dlink", base + "/partial", "fileName", "part.bin"));
      assertTrue(reply.toString(), reply.optBoolean("success"));
      assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    }

    // A path climbing out of the import folder is refused.
    assertEquals("INVALID_PATH", code(app.call("BaiduNetdisk", "deleteTempFile",
        json("path", new File(dir, "../part.bin").getPath()))));
    assertTrue(app.call("BaiduNetdisk", "deleteTempFile", json("path", file.getPath())).optBoolean("success"));
    assertFalse(file.exists());
    // Listing and metadata are not served natively and answer with their own codes.
    assertEquals("NATIVE_LIST_NOT_ENABLED", code(app.call("BaiduNetdisk", "listFiles", json())));
    assertEquals("NATIVE_META_NOT_ENABLED", code(app.call("BaiduNetdisk", "getFileMeta", json())));
  }

  @Test
  public void cancelStopsADownloadInProgress() throws Exception {
    BridgeHarness app = BridgeHarness.start();
    String progress = app.listen("BaiduNetdisk", "downloadProgress");
    String failed = app.listen("BaiduNetdisk", "downloadFailed");
    // The token is passed on the call, as this test never configures one.
    String download = app.post("BaiduNetdisk", "downloadFile",
        json("dlink", base + "/slow", "accessToken", "tok", "fileName", "slow.bin", "taskId", "t2"));
    // Waiting for the first progress event ensures the cancel lands on a running download.
    assertTrue(app.waitFor(() -> !app.events(progress).isEmpty(), 10_000));
    assertTrue(app.call("BaiduNetdisk", "cancelDownload", json("taskId", "t2")).optBoolean("success"));
    assertTrue(app.waitFor(() -> !app.replies(download).isEmpty(), 10_000));
    // A cancelled download settles the pending call as a failure, not a success.
    assertEquals("DOWNLOAD_FAILED", code(app.replies(download).get(0)));
    assertEquals("t2", app.events(failed).get(0).getString("taskId"));
  }
}
