/*
 * Stand-in for the jalremex_tts narration engine; stubs/jalremex_tts.c hands each native call of
 * LocalTtsRuntime to the static methods here. The real engine speaks with a neural model that is
 * downloaded at run time and that no registry serves. This one has a one-file stand-in model, runs
 * sessions as LocalTtsRuntime and NativeAudioPlugin expect (events with a rising sequence, one clip
 * per sentence) and writes each local clip as a silent WAV whose length follows the sentence's text.
 * Cloud clips are fetched through the runtime's onCloudClip. The model's base URL is read from the
 * system property jalremex.tts.baseUrl or the environment variable JALREMEX_TTS_BASE_URL.
 */
package jalremex;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TtsEngine {
  private static final String MODEL_FILE = "voice.bin";
  private static final long MODEL_SIZE = 4096;
  private static final int SAMPLE_RATE = 8000;
  private static final Map<Long, TtsEngine> ENGINES = new ConcurrentHashMap<>();
  private static final AtomicLong HANDLES = new AtomicLong();

  private final Object runtime;
  private final File modelRoot;
  private final File cacheRoot;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private long sequence;
  private long generation;
  private boolean active;
  private boolean paused;
  private boolean ready;
  private boolean cloud;
  private String sessionId = "";
  private String mediaId = "";
  private String title = "";
  private JSONArray sentences = new JSONArray();
  private JSONObject connection;
  private int index;
  private double rate = 1;
  private double offset;

  private TtsEngine(Object runtime, File modelRoot, File cacheRoot) {
    this.runtime = runtime;
    this.modelRoot = modelRoot;
    this.cacheRoot = cacheRoot;
    cacheRoot.mkdirs();
  }

  public static String catalog() {
    return "{\"modelId\":\"stand-in-voice\",\"revision\":\"1\"}";
  }

  public static long create(Object runtime, String modelRoot, String cacheRoot) {
    long handle = HANDLES.incrementAndGet();
    ENGINES.put(handle, new TtsEngine(runtime, new File(modelRoot), new File(cacheRoot)));
    return handle;
  }

  public static void destroy(long handle) {
    TtsEngine engine = ENGINES.remove(handle);
    if (engine != null) engine.worker.shutdownNow();
  }

  public static String execute(long handle, String request) {
    TtsEngine engine = ENGINES.get(handle);
    try {
      if (engine == null) throw new IllegalStateException("engine destroyed");
      return engine.execute(new JSONObject(request)).toString();
    } catch (Exception error) {
      return "{\"error\":" + JSONObject.quote(String.valueOf(error.getMessage())) + "}";
    }
  }

  private synchronized JSONObject execute(JSONObject request) throws Exception {
    String action = request.optString("action");
    switch (action) {
      case "modelStatus": return new JSONObject().put("model", new JSONObject()
          .put("installed", installed())
          .put("files", new JSONArray().put(new JSONObject().put("path", MODEL_FILE).put("size", MODEL_SIZE)))
          .put("downloadBytes", MODEL_SIZE)
          .put("baseUrl", System.getProperty("jalremex.tts.baseUrl", System.getenv().getOrDefault("JALREMEX_TTS_BASE_URL", "")))
          .put("previousRevisions", new JSONArray()));
      case "verifyModel": return installed() ? new JSONObject() : new JSONObject().put("error", "speech model is not installed");
      case "reuseModelFiles": return new JSONObject();
      case "removeModel": delete(modelRoot); return new JSONObject();
      case "clearAudioCache":
        File[] clips = cacheRoot.listFiles();
        if (clips != null) for (File clip : clips) delete(clip);
        return new JSONObject();
      case "preview":
        File clip = previewFile(request.optString("previewId"));
        double duration = writeSilence(clip, request.optString("text"));
        return new JSONObject().put("path", clip.getPath()).put("duration", duration);
      case "cancelPreview": previewFile(request.optString("previewId")).delete(); return new JSONObject();
      case "start": return start(request);
      case "snapshot": return state();
      case "pause": case "interrupt": case "resume": case "rate": case "position": case "seek": case "ended":
      case "error": case "stop": break;
      default: return new JSONObject().put("error", "unknown action " + action);
    }
    // Requests for another session or an older generation are ignored.
    if (!active || request.has("sessionId") && !request.optString("sessionId").equals(sessionId)
        || request.optLong("generation", generation) < generation) return state();
    switch (action) {
      case "pause": case "interrupt": paused = true; send(event("pause")); break;
      case "resume": paused = false; send(event(ready ? "resume" : "state")); break;
      case "rate": rate = request.getDouble("rate"); send(event("rate").put("rate", rate)); break;
      case "position": offset = request.optDouble("offset", 0); break;
      case "seek":
        int to = request.getInt("index");
        if (to < 0 || to >= sentences.length()) return state().put("error", "no sentence " + to);
        cancelCloud();
        generation++;
        index = to;
        offset = 0;
        ready = false;
        send(event("seek"));
        synthesize();
        break;
      case "ended":
        if (index + 1 >= sentences.length()) { finish(null); break; }
        index++;
        offset = 0;
        ready = false;
        synthesize();
        break;
      case "error": finish("narration clip could not be played"); break;
      default: finish(null); break; // "stop"
    }
    return state();
  }

  private JSONObject start(JSONObject request) throws Exception {
    JSONArray list = request.optJSONArray("sentences");
    if (list == null || list.length() == 0) return new JSONObject().put("error", "no sentences to read");
    cancelCloud();
    generation++;
    sessionId = request.optString("sessionId");
    cloud = "cloud".equals(request.optString("engineId"));
    sentences = list;
    title = request.optString("title");
    mediaId = request.optString("mediaId");
    connection = request.optJSONObject("connection");
    rate = request.optDouble("rate", 1);
    index = 0;
    offset = 0;
    active = true;
    paused = false;
    ready = false;
    send(event("stopClip").put("title", title).put("text", list.getJSONObject(0).optString("text"))
        .put("ownerId", request.opt("ownerId")).put("courseId", request.opt("courseId")));
    synthesize();
    return state();
  }

  /** Makes the current sentence's clip on the worker, then sends it if nothing newer came. */
  private void synthesize() {
    final long clipGeneration = generation;
    final JSONObject sentence = sentences.optJSONObject(index);
    final File clip = new File(cacheRoot, generation + "-" + index + ".wav");
    final JSONObject source = connection;
    final boolean fromCloud = cloud;
    worker.execute(() -> {
      JSONObject answer;
      try {
        answer = new JSONObject(fromCloud
            ? (String) callback("onCloudClip", new JSONObject().put("connection", source)
                .put("sentence", new JSONObject().put("start", sentence.opt("start")).put("end", sentence.opt("end")))
                .put("destination", clip.getPath()).toString())
            : new JSONObject().put("duration", writeSilence(clip, sentence.optString("text"))).toString());
      } catch (Exception error) {
        answer = new JSONObject();
        try { answer.put("error", "narration clip failed: " + error); } catch (JSONException ignored) {}
      }
      try {
        synchronized (this) {
          if (!active || clipGeneration != generation) return;
          if (answer.has("error")) { finish(answer.getString("error")); return; }
          ready = true;
          send(event("clip").put("path", clip.getPath()).put("offset", offset).put("rate", rate)
              .put("play", !paused).put("title", title).put("duration", answer.getDouble("duration"))
              .put("text", sentence.optString("text")));
        }
      } catch (Exception ignored) {
      }
    });
  }

  private void finish(String error) throws Exception {
    cancelCloud();
    active = false;
    paused = false;
    ready = false;
    send(event("stop").put("error", error));
  }

  private void cancelCloud() throws Exception {
    if (active && cloud) callback("onCloudCancel");
  }

  private JSONObject state() throws JSONException {
    return new JSONObject().put("active", active)
        .put("state", !active ? "idle" : paused ? "paused" : ready ? "playing" : "buffering")
        .put("sessionId", sessionId).put("generation", generation).put("index", index)
        .put("mediaId", mediaId).put("offset", offset);
  }

  private JSONObject event(String kind) throws JSONException {
    return state().put("kind", kind);
  }

  private void send(JSONObject event) throws Exception {
    callback("onNativeEvent", event.put("sequence", ++sequence).toString());
  }

  private Object callback(String name, Object... arguments) throws Exception {
    for (Method method : runtime.getClass().getDeclaredMethods()) {
      if (!method.getName().equals(name)) continue;
      method.setAccessible(true);
      return method.invoke(runtime, arguments);
    }
    throw new NoSuchMethodException(name);
  }

  private boolean installed() {
    return new File(modelRoot, MODEL_FILE).length() == MODEL_SIZE;
  }

  private File previewFile(String previewId) {
    return new File(cacheRoot, "preview-" + Integer.toHexString(previewId.hashCode()) + ".wav");
  }

  /** Writes 16-bit mono silence, 60 ms per character of text and at least 300 ms; returns seconds. */
  private static double writeSilence(File file, String text) throws Exception {
    int samples = SAMPLE_RATE * Math.max(300, 60 * text.length()) / 1000;
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
      out.writeBytes("RIFF");
      out.writeInt(Integer.reverseBytes(36 + samples * 2));
      out.writeBytes("WAVEfmt ");
      out.writeInt(Integer.reverseBytes(16));
      out.writeShort(Short.reverseBytes((short) 1));
      out.writeShort(Short.reverseBytes((short) 1));
      out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
      out.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2));
      out.writeShort(Short.reverseBytes((short) 2));
      out.writeShort(Short.reverseBytes((short) 16));
      out.writeBytes("data");
      out.writeInt(Integer.reverseBytes(samples * 2));
      out.write(new byte[samples * 2]);
    }
    return samples / (double) SAMPLE_RATE;
  }

  private static void delete(File file) {
    File[] children = file.listFiles();
    if (children != null) for (File child : children) delete(child);
    file.delete();
  }
}
