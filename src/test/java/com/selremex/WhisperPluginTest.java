package com.selremex;

import static io.sytarex.words.BridgeHarness.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.sytarex.words.BridgeHarness;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class WhisperPluginTest {
  @Test
  public void transcribesADecodedRangeWithShiftedTimesAndProgress() throws Exception {
    BridgeHarness app = BridgeHarness.start();
    File dir = RuntimeEnvironment.getApplication().getFilesDir();
    File model = write(new File(dir, "model.bin"), new byte[] {1, 2, 3});
    // 32000 samples at 16000 Hz is 2 s, which is why segments end at 2000 ms.
    File wav = write(new File(dir, "speech.wav"),
        BridgeHarness.wav(16000, 32000, i -> (int) (8000 * Math.sin(2 * Math.PI * 300 * i / 16000))));

    assertFalse(app.call("Whisper", "loadModel", json("modelPath", dir + "/missing.bin")).optBoolean("success"));
    JSONObject loaded = app.call("Whisper", "loadModel", json("modelPath", "file://" + model));
    int contextId = loaded.getJSONObject("data").getInt("contextId");

    // Listening starts before the call so the first progress event is captured.
    String progress = app.listen("Whisper", "transcribeProgress");
    JSONObject result = app.call("Whisper", "transcribeFile",
        json("contextId", contextId, "filePath", wav.getPath(), "startMs", 500, "requestId", "r1"));
    assertTrue(result.toString(), result.optBoolean("success"));
    JSONObject data = result.getJSONObject("data");
    JSONObject segment = data.getJSONArray("segments").getJSONObject(0);
    // Times keep the 500 ms offset: a range starting at 500 yields 500 to 2000 rather than 0 to
    // 1500.
    assertEquals(500, segment.getLong("t0"));
    assertEquals(2000, segment.getLong("t1"));
    JSONObject speech = data.getJSONArray("speechSegments").getJSONObject(0);
    assertEquals(500, speech.getLong("start"));
    assertEquals(2000, speech.getLong("end"));
    List<JSONObject> events = app.events(progress);
    assertEquals("r1", events.get(0).getString("requestId"));
    assertEquals(100, events.get(events.size() - 1).getInt("progress"));

    // startMs equal to endMs is an empty range and is refused.
    assertFalse(app.call("Whisper", "transcribeFile",
        json("contextId", contextId, "filePath", wav.getPath(), "startMs", 500, "endMs", 500)).optBoolean("success"));
    // Context 99 was never loaded.
    assertFalse(app.call("Whisper", "transcribeFile", json("contextId", 99, "filePath", wav.getPath())).optBoolean("success"));
    assertTrue(app.call("Whisper", "releaseContext", json("contextId", contextId)).optBoolean("success"));
    assertFalse(app.call("Whisper", "transcribeFile", json("contextId", contextId, "filePath", wav.getPath())).optBoolean("success"));
    assertTrue(app.call("Whisper", "releaseAllContexts", null).optBoolean("success"));

    // Releases free a context only after the transcriptions queued before them have run.
    int first = app.call("Whisper", "loadModel", json("modelPath", model.getPath())).getJSONObject("data").getInt("contextId");
    int second = app.call("Whisper", "loadModel", json("modelPath", model.getPath())).getJSONObject("data").getInt("contextId");
    // The executor field is private, so reflection is the only way to reach it from the test.
    Field executor = WhisperPlugin.class.getDeclaredField("executor");
    executor.setAccessible(true);
    CountDownLatch busy = new CountDownLatch(1);
    ((ExecutorService) executor.get(app.activity.getBridge().getPlugin("Whisper").getInstance())).execute(() -> {
      try {
        busy.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    String firstRun = app.post("Whisper", "transcribeFile", json("contextId", first, "filePath", wav.getPath()));
    String releaseOne = app.post("Whisper", "releaseContext", json("contextId", first));
    String secondRun = app.post("Whisper", "transcribeFile", json("contextId", second, "filePath", wav.getPath()));
    String releaseAll = app.post("Whisper", "releaseAllContexts", null);
    // The wait must time out: for 500 ms neither release has replied while the latch is held.
    assertFalse(app.waitFor(() -> !app.replies(releaseOne).isEmpty() || !app.replies(releaseAll).isEmpty(), 500));
    busy.countDown();
    // Once released, the first transcription still succeeds although its context's release was
    // posted right after it.
    assertTrue(app.awaitReply(firstRun).optBoolean("success"));
    assertTrue(app.awaitReply(secondRun).optBoolean("success"));
    assertTrue(app.awaitReply(releaseOne).optBoolean("success"));
    assertTrue(app.awaitReply(releaseAll).optBoolean("success"));
  }

  private static File write(File file, byte[] bytes) throws IOException {
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(bytes);
    }
    return file;
  }

}
