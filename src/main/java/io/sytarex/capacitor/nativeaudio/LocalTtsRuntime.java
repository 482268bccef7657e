/*
 * Connects plugin calls to a native speech engine held by an opaque handle, passing JSON requests
 * through execute and returning JSON responses. Native callbacks queue state events, and the main
 * thread drains them in sequence order into a snapshot that decides whether a session is active.
 * Model verification, downloads, deletions and engine destruction are queued on one worker thread,
 * so they never overlap. Downloads resume through HTTP Range requests into .part files. Counters
 * for start and preview requests let stop, cancel, download, cleanup or close invalidate requests
 * that are still waiting on the worker.
 */
package io.sytarex.capacitor.nativeaudio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalTtsRuntime {
  private final Consumer<JSObject> events;
  /**
   * Filled by the native callback thread and drained by flushEvents on the main thread, so events
   * keep their arrival order.
   */
  private final ConcurrentLinkedQueue<JSObject> pendingEvents = new ConcurrentLinkedQueue<>();
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single thread means a verifyModel for a preview or start waits until any queued download or
   * deletion has finished.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Non-zero after a successful create; the constructor throws when it is zero.
   */
  private final long handle;
  private final File modelRoot;
  /**
   * Set by cancelDownload and close, and checked before each file and after each buffer read.
   */
  private final AtomicBoolean cancelled = new AtomicBoolean();
  private final CloudNarrationDownload cloudDownload = new CloudNarrationDownload();
  /**
   * Volatile because the worker writes these totals and modelStatus reads them from another
   * thread.
   */
  private volatile long downloadReceived;
  private volatile long downloadTotal;
  private boolean downloading;
  private boolean cleaning;
  private volatile boolean disposed;
  /**
   * Each preview captures the incremented value; any later increment makes that preview reject
   * instead of resolve.
   */
  private volatile long previewTicket;
  /**
   * Works like previewTicket for start, and is also bumped by download, cleanup, close and stop of
   * a pending session.
   */
  private long startTicket;
  private String pendingPreview = "";
  private String pendingSession = "";
  /**
   * The last accepted engine state; its sequence number filters out events that are older or
   * repeated.
   */
  private JSObject snapshot = new JSObject();

  LocalTtsRuntime(Context context, Consumer<JSObject> events) {
    // Must load before catalog() below, which is a native method.
    System.loadLibrary("jalremex_tts");
    this.events = events;
    try {
      JSONObject catalog = new JSONObject(catalog());
      // For example, modelId m and revision r give <noBackupDir>/local-tts/m/r; a bad catalog
      // throws IllegalStateException.
      modelRoot = new File(context.getNoBackupFilesDir(), "local-tts/" + catalog.getString("modelId") + "/" + catalog.getString("revision"));
    } catch (Exception error) {
      throw new IllegalStateException("Invalid speech catalog", error);
    }
    // Removes the directories of two fixed model ids on the worker, and ignores any deletion
    // failure.
    io.execute(() -> {
      for (String modelId : new String[]{"supertonic-3", "kokoro-v1.0-int8"}) {
        File directory = new File(context.getNoBackupFilesDir(), "local-tts/" + modelId);
        if (!directory.exists()) continue;
        try { deleteTree(directory); } catch (IOException ignored) {}
      }
    });
    handle = create(modelRoot.getPath(), new File(context.getCacheDir(), "local-tts").getPath());
    // Shutting down still lets the cleanup task that is already queued finish.
    if (handle == 0) { io.shutdown(); throw new IllegalStateException("Local speech initialization failed"); }
  }

  /**
   * Has no Java caller. A payload that fails to parse is dropped without scheduling a flush.
   */
  @SuppressWarnings("unused")
  private void onNativeEvent(String payload) {
    try { pendingEvents.add(new JSObject(payload)); } catch (Exception ignored) { return; }
    // The queue preserves event order; flushEvents only accepts strictly newer sequences.
    main.post(this::flushEvents);
  }

  @SuppressWarnings("unused")
  private String onCloudClip(String argumentsJson) {
    return cloudDownload.fetch(argumentsJson);
  }

  @SuppressWarnings("unused")
  private void onCloudCancel() { cloudDownload.cancel(); }

  private void flushEvents() {
    for (;;) {
      JSObject event = pendingEvents.poll();
      if (event == null) return;
      // If the snapshot is at sequence 7 and events 7 and 8 are queued, 7 is skipped and 8 is
      // accepted. An event with no sequence reads as 0 and is always skipped. After close, queued
      // events are drained and discarded.
      if (disposed || event.optLong("sequence") <= snapshot.optLong("sequence")) continue;
      snapshot = event;
      events.accept(event);
    }
  }

  /**
   * Stays false until an accepted event sets active.
   */
  boolean active() { return snapshot.optBoolean("active"); }
  JSObject state() { return snapshot; }

  /**
   * Can run on any thread. On the main looper it flushes straight away, so the snapshot includes
   * events that were queued during execute.
   */
  JSObject run(JSONObject request) throws Exception {
    JSObject response = new JSObject(execute(handle, request.toString()));
    if (Looper.myLooper() == Looper.getMainLooper()) flushEvents();
    // An error that comes with a state is returned to the caller instead of thrown.
    if (response.has("error") && !response.has("state")) throw new IOException(response.optString("error"));
    return response;
  }

  /**
   * Does nothing without an active session, and uses the snapshot's sessionId and generation.
   * Failures are ignored.
   */
  void control(String action, Integer index) {
    if (!active()) return;
    try {
      JSONObject request = new JSONObject().put("action", action)
        .put("sessionId", snapshot.optString("sessionId"))
        .put("generation", snapshot.optLong("generation"));
      if (index != null) request.put("index", index);
      run(request);
    } catch (Exception ignored) {}
  }

  void command(PluginCall call) {
    String action = call.getString("action", "snapshot");
    // Only invalidates a preview that is still waiting. The cancelPreview action itself still goes
    // on to the engine below.
    if (action.equals("cancelPreview") && call.getString("previewId", "").equals(pendingPreview)) { previewTicket++; pendingPreview = ""; }
    // While deletion runs, only read-only queries get through.
    if (cleaning && !action.equals("snapshot") && !action.equals("modelStatus")) {
      call.reject("正在清理语音资源，请稍后重试");
      return;
    }
    if (action.equals("preview")) {
      if (downloading) { call.reject("请等待模型下载完成"); return; }
      pendingPreview = call.getString("previewId", "");
      long ticket = ++previewTicket;
      io.execute(() -> {
        try {
          run(new JSONObject().put("action", "verifyModel"));
          // Checked after the worker-side verify, because cancel may have arrived while it ran.
          if (ticket != previewTicket || disposed) throw new IOException("试听已取消");
          JSObject response = run(call.getData());
          // The response is already built, but it is rejected if the preview was cancelled or the
          // runtime closed in the meantime.
          main.post(() -> { if (ticket == previewTicket && !disposed) call.resolve(response); else call.reject("试听已取消"); });
        } catch (Exception error) {
          main.post(() -> call.reject(error.getMessage()));
        }
      });
      return;
    }
    // Only sets the flag; download notices it at the next file or buffer read.
    if (action.equals("cancelDownload")) { cancelled.set(true); call.resolve(); return; }
    if (action.equals("download")) {
      // A download may run alongside a cloud narration session, but not a local one.
      if (downloading || active() && !snapshot.optString("mediaId").startsWith("narration:cloud:")) { call.reject("模型正在使用中"); return; }
      // Makes any queued start reject, because it must not load a model that is being rewritten.
      startTicket++;
      downloading = true;
      cancelled.set(false);
      io.execute(() -> {
        try { download(); main.post(() -> { finishDownload("complete",""); call.resolve(); }); }
        catch (Exception error) {
          // The phase reads cancelled only when the flag was set, not for network or storage
          // errors.
          main.post(() -> { finishDownload(cancelled.get() ? "cancelled" : "error", error.getMessage()); call.reject(error.getMessage()); });
        }
      });
      return;
    }
    if (action.equals("removeModel") || action.equals("clearAudioCache")) {
      if (active() || downloading) { call.reject("请先停止朗读和下载"); return; }
      startTicket++;
      // Drops the pending session so a later stop does not match it.
      pendingSession = "";
      cleaning = true;
      // Deletion runs on the worker so it is serialized with model loading.
      io.execute(() -> {
        try { run(new JSONObject().put("action", action)); main.post(() -> { cleaning = false; call.resolve(); }); }
        catch (Exception error) { main.post(() -> { cleaning = false; call.reject(error.getMessage()); }); }
      });
      return;
    }
    // Stopping a session that has not started yet invalidates its queued start. The stop is still
    // sent to the engine.
    if (action.equals("stop") && call.getString("sessionId", "").equals(pendingSession)) { startTicket++; pendingSession = ""; }
    if (action.equals("start")) {
      // Starting narration invalidates any queued preview.
      previewTicket++;
      pendingPreview = "";
      if (downloading) { call.reject("请等待模型下载完成"); return; }
      pendingSession = call.getString("sessionId", "");
      final long ticket = ++startTicket;
      io.execute(() -> {
        try {
          // Cloud sessions need no local model, so verification is skipped.
          if (!call.getString("engineId", "").equals("cloud")) {
            run(new JSONObject().put("action", "verifyModel"));
          }
          main.post(() -> {
          // The ticket is compared on the main thread, where stop, download, cleanup and close
          // change it.
          if (ticket != startTicket || disposed) { call.reject("朗读已取消"); return; }
          pendingSession = "";
          // Run here so it flushes events into the snapshot before the call resolves.
          try { call.resolve(run(call.getData())); } catch (Exception error) { call.reject(error.getMessage()); }
        });
        } catch (Exception error) { main.post(() -> call.reject(error.getMessage())); }
      });
      return;
    }
    try {
      JSObject response = run(call.getData());
      // Adds the download counters held on the Java side to the engine's model status.
      if (action.equals("modelStatus")) {
        response.put("downloading", downloading);
        response.put("downloadReceived", downloadReceived);
        response.put("downloadTotal", downloadTotal);
      }
      call.resolve(response);
    } catch (Exception error) { call.reject(error.getMessage()); }
  }

  /**
   * Sent directly to the listener, without the sequence check that engine events pass through.
   */
  private void finishDownload(String phase, String error) {
    downloading = false;
    JSObject payload = new JSObject();
    payload.put("kind", "download");
    payload.put("phase", phase);
    payload.put("received", downloadReceived);
    payload.put("total", downloadTotal);
    payload.put("error", error);
    events.accept(payload);
  }

  private void publishDownloadProgress(long received, long total) {
    // Progress events are delivered on the main thread; the volatile counters
    // serve status queries.
    downloadReceived = received;
    downloadTotal = total;
    JSObject payload = new JSObject();
    payload.put("kind", "download");
    payload.put("received", received);
    payload.put("total", total);
    main.post(() -> events.accept(payload));
  }

  /**
   * Asks the engine which files make up the model, checks free space, then fetches or installs
   * each file. The model is verified at the end.
   */
  private void download() throws Exception {
    // Runs before modelStatus, so the status and file sizes reflect any existing files the engine
    // reused.
    run(new JSONObject().put("action", "reuseModelFiles"));
    JSONObject status = run(new JSONObject().put("action", "modelStatus")).getJSONObject("model");
    JSONArray files = status.getJSONArray("files");
    long total = status.getLong("downloadBytes");
    downloadTotal = total;
    downloadReceived = 0;
    modelRoot.mkdirs();
    long missing = total;
    for (int index = 0; index < files.length(); index++) {
      JSONObject entry = files.getJSONObject(index);
      File file = new File(modelRoot, entry.getString("path"));
      long size = entry.getLong("size");
      // With size 100, no finished file and a 40-byte .part, 40 is treated as present. A .part
      // larger than the size is capped at 100.
      if (file.length() != size) size = Math.min(size, new File(file + ".part").length());
      missing -= size;
    }
    // Needs the missing bytes plus 32 MiB of headroom.
    if (modelRoot.getParentFile().getUsableSpace() < missing + 32L * 1024 * 1024) throw new IOException("存储空间不足");
    long received = 0;
    for (int index = 0; index < files.length(); index++) {
      if (cancelled.get()) throw new IOException("下载已取消");
      JSONObject entry = files.getJSONObject(index);
      String path = entry.getString("path");
      File target = new File(modelRoot, path);
      target.getParentFile().mkdirs();
      File part = new File(target + ".part");
      // A file that is already complete counts toward progress and is not downloaded again.
      if (target.exists() && target.length() == entry.getLong("size")) {
        received += target.length();
        publishDownloadProgress(received, total);
        continue;
      }
      // An oversized part is removed; a deleted file reports a length of 0, so the download
      // restarts from the beginning.
      if (part.length() > entry.getLong("size")) part.delete();
      // A complete part from an earlier run is installed without any network access.
      if (part.length() == entry.getLong("size")) {
        if (target.exists()) target.delete();
        if (!part.renameTo(target)) throw new IOException("无法安装模型文件");
        received += target.length();
        publishDownloadProgress(received, total);
        continue;
      }
      // Requests a range starting at the part's current length. A length of 0 sends no Range
      // header.
      HttpURLConnection connection = open(status.getString("baseUrl") + path, part.length());
      int code;
      try { code = connection.getResponseCode(); } catch (IOException error) { connection.disconnect(); throw error; }
      if (code != 200 && code != 206) {
        connection.disconnect();
        throw new IOException("模型下载失败 HTTP " + code);
      }
      // A 200 carries the whole file, so the part is truncated; only a 206 appends. If the server
      // ignores the range on a 40-byte part, it is rewritten from byte 0.
      boolean resumed = code == 206;
      try (InputStream raw = connection.getInputStream();
           FileOutputStream output = new FileOutputStream(part, resumed)) {
        byte[] buffer = new byte[1 << 16];
        long lastProgress = 0;
        for (int length; (length = raw.read(buffer)) != -1;) {
          if (cancelled.get()) throw new IOException("下载已取消");
          output.write(buffer, 0, length);
          // lastProgress starts at 0, so the first chunk reports. After that, reports come at most
          // every 250 ms.
          if (System.currentTimeMillis() - lastProgress > 250) {
            lastProgress = System.currentTimeMillis();
            JSObject payload = new JSObject();
            payload.put("kind", "download");
            // The part's length already includes the bytes just written, so this is the total
            // received across all files.
            downloadReceived = received + part.length();
            payload.put("received", downloadReceived);
            payload.put("total", total);
            main.post(() -> events.accept(payload));
          }
        }
        // Flushes to disk before the rename, so an installed file is never partly written.
        output.getFD().sync();
      } finally { connection.disconnect(); }
      // A short or long body fails here, and the .part is kept so the next attempt can resume.
      if (part.length() != entry.getLong("size")) throw new IOException("模型文件长度不正确");
      if (target.exists() && !target.delete()) throw new IOException("无法替换模型文件");
      if (!part.renameTo(target)) throw new IOException("无法安装模型文件");
      received += target.length();
      publishDownloadProgress(received, total);
    }
    try {
      // Old revision directories are deleted only after the new model passes verification. A
      // failed verification deletes the new model and rethrows.
      run(new JSONObject().put("action", "verifyModel"));
      JSONArray previous = status.optJSONArray("previousRevisions");
      if (previous != null) {
        for (int index = 0; index < previous.length(); index++) {
          File old = new File(modelRoot.getParentFile(), previous.getString(index));
          if (!old.equals(modelRoot) && old.exists()) try { deleteTree(old); } catch (IOException ignored) {}
        }
      }
    } catch (Exception error) { deleteTree(modelRoot); throw error; }
  }

  /**
   * Both the connect and read timeouts are 15 seconds.
   */
  private HttpURLConnection open(String url, long offset) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(15000);
    if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
    return connection;
  }

  /**
   * Deletes children before their parent; listFiles returns null for a plain file.
   */
  private void deleteTree(File file) throws IOException {
    File[] children = file.listFiles();
    if (children != null) for (File child : children) deleteTree(child);
    if (file.exists() && !file.delete()) throw new IOException("无法删除模型文件");
  }

  /**
   * Invalidates pending starts and previews, stops event delivery and ends any download before the
   * engine is released.
   */
  void close() {
    startTicket++;
    previewTicket++;
    disposed = true;
    cancelled.set(true);
    // Cancel a pending preview so the engine releases its work.
    try {
      // Runs on the calling thread, ahead of the destroy that is queued on the worker.
      if (!pendingPreview.isEmpty()) run(new JSONObject().put("action", "cancelPreview").put("previewId", pendingPreview));
    } catch (Exception ignored) {}
    // Destroy the native engine on the worker so close does not block the calling thread.
    io.execute(() -> { destroy(handle); io.shutdown(); });
  }

  /**
   * Returns 0 on failure, which the constructor checks.
   */
  private native long create(String modelRoot, String cacheRoot);
  private native String catalog();
  /**
   * Takes one JSON request and returns a JSON response that run parses.
   */
  private native String execute(long handle, String requestJson);
  private native void destroy(long handle);
}
