/*
 * Downloads a Baidu Netdisk file from a dlink into an app cache subdirectory, reports progress and
 * results to the web layer through listener events, and lets callers cancel downloads or delete
 * the downloaded files. downloadFile checks its inputs, registers a DownloadTask in the shared map
 * under its task id, then runs download on a cached thread pool. The task leaves the map when that
 * job ends, whether it succeeds or fails. cancelDownload and handleOnDestroy reach running jobs
 * only through that map, flagging the task and disconnecting its connection. A token stored by
 * configure is the default when a call omits accessToken.
 */
package io.sytarex.capacitor.baidunetdisk;

import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "BaiduNetdisk")
public class BaiduNetdiskPlugin extends Plugin {
    /**
     * Each loop iteration reads up to this many bytes and emits one downloadProgress event, so a
     * smaller buffer means more events.
     */
    private static final int BUFFER_SIZE = 64 * 1024;
    private static final String USER_AGENT = "pan.baidu.com";

    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Read from plugin-method threads and cleared by executor threads, hence a concurrent map; a
     * reused taskId replaces the earlier entry, so only the newest download with that id can be
     * cancelled.
     */
    private final Map<String, DownloadTask> downloads = new ConcurrentHashMap<>();
    /**
     * Held only in memory on this plugin instance; configure is its only writer.
     */
    private String accessToken;

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject result = new JSObject();
        // Reported unconditionally; neither network nor token is checked.
        result.put("available", true);
        call.resolve(result);
    }

    @PluginMethod
    public void configure(PluginCall call) {
        String token = call.getString("accessToken");
        // A rejected call leaves any previously configured token in place.
        if (token == null || token.length() == 0) {
            call.reject("Missing accessToken", "MISSING_ACCESS_TOKEN");
            return;
        }

        accessToken = token;
        call.resolve();
    }

    @PluginMethod
    public void listFiles(PluginCall call) {
        call.reject("Native Baidu SDK file listing is not enabled yet; use the backend file-list API.", "NATIVE_LIST_NOT_ENABLED");
    }

    @PluginMethod
    public void getFileMeta(PluginCall call) {
        call.reject("Native Baidu SDK file metadata is not enabled yet; use the backend file-meta API.", "NATIVE_META_NOT_ENABLED");
    }

    @PluginMethod
    public void downloadFile(PluginCall call) {
        String dlink = call.getString("dlink");
        // A per-call token overrides the configured one; if neither is set, token is null and the
        // check below rejects.
        String token = call.getString("accessToken", accessToken);
        String fileName = call.getString("fileName");
        // Without a caller-supplied id, the generated one first reaches the caller through the
        // progress events.
        String taskId = call.getString("taskId", UUID.randomUUID().toString());

        if (dlink == null || dlink.length() == 0 || token == null || token.length() == 0 || fileName == null || fileName.length() == 0) {
            call.reject("Missing dlink, accessToken, or fileName", "MISSING_DOWNLOAD_PARAMS");
            return;
        }

        DownloadTask task = new DownloadTask(taskId);
        // Registered before the job is queued so cancelDownload can find it at once; until
        // download stores a connection, cancel can only set the flag.
        downloads.put(taskId, task);

        // The call is resolved or rejected on the executor thread, each time after its matching
        // downloadCompleted or downloadFailed event.
        executor.execute(() -> {
            try {
                JSObject result = download(call, task, dlink, token, fileName);
                downloads.remove(taskId);
                notifyListeners("downloadCompleted", result);
                call.resolve(result);
            } catch (Exception error) {
                downloads.remove(taskId);
                JSObject failure = new JSObject();
                failure.put("taskId", taskId);
                failure.put("message", error.getMessage());
                notifyListeners("downloadFailed", failure);
                call.reject(error.getMessage(), "DOWNLOAD_FAILED", error);
            }
        });
    }

    @PluginMethod
    public void cancelDownload(PluginCall call) {
        String taskId = call.getString("taskId");
        // Unknown, missing and already finished ids all resolve without error.
        DownloadTask task = taskId == null ? null : downloads.get(taskId);
        if (task != null) {
            task.cancel();
        }
        call.resolve();
    }

    @PluginMethod
    public void deleteTempFile(PluginCall call) {
        String path = call.getString("path");
        if (path == null || path.length() == 0) {
            call.reject("Missing path", "MISSING_PATH");
            return;
        }

        File file = new File(path);
        // Must match the directory used by download, or valid temp files would be rejected.
        File directory = new File(getContext().getCacheDir(), "baidu-netdisk-import");
        if (!isInsideDirectory(directory, file)) {
            call.reject("Path is outside the temp directory", "INVALID_PATH");
            return;
        }
        // A file that does not exist counts as deleted.
        if (file.exists() && !file.delete()) {
            call.reject("Failed to delete temp file", "DELETE_FAILED");
            return;
        }
        call.resolve();
    }

    private JSObject download(PluginCall call, DownloadTask task, String dlink, String token, String fileName) throws Exception {
        File directory = new File(getContext().getCacheDir(), "baidu-netdisk-import");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new Exception("Failed to create temp directory");
        }

        File output = new File(directory, sanitizeFileName(fileName));
        // Bytes are written to a ".part" file, renamed to the sanitized name once complete, so a
        // finished file is never a resume point. The existing length of the ".part" file is. For
        // example, 1000000 bytes on disk sends "Range: bytes=1000000-".
        File partial = new File(directory, output.getName() + ".part");
        long resumeOffset = partial.exists() ? partial.length() : 0;
        // The token travels as a query parameter, not as a header.
        HttpURLConnection connection = (HttpURLConnection) new URL(appendAccessToken(dlink, token)).openConnection();
        // Published so cancel() on another thread can disconnect this request.
        task.connection = connection;
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        connection.setRequestProperty("User-Agent", USER_AGENT);
        if (resumeOffset > 0) {
            connection.setRequestProperty("Range", "bytes=" + resumeOffset + "-");
        }

        int status;
        try {
            // This sends the request, following redirects, and blocks until the status line
            // arrives.
            status = connection.getResponseCode();
        } catch (IOException error) {
            connection.disconnect();
            throw error;
        }
        // Bytes are appended to the .part file only on 206; any other success status opens it with
        // append false, truncating it.
        boolean append = status == HttpURLConnection.HTTP_PARTIAL;
        boolean success = (status >= 200 && status < 300) || status == HttpURLConnection.HTTP_PARTIAL;
        // The server ignored the Range header, so the file is rewritten from the start.
        if (status == HttpURLConnection.HTTP_OK && resumeOffset > 0) {
            resumeOffset = 0;
            success = true;
        }
        if (!success) {
            connection.disconnect();
            throw new Exception("Baidu Netdisk download failed with HTTP " + status);
        }

        // Returns -1 when the length is unknown; on a 206 it counts only the remaining bytes.
        long contentLength = connection.getContentLengthLong();
        // Example: resumeOffset 1000000 plus a Content-Length of 500000 gives 1500000; 0 marks an
        // unknown total.
        long totalBytes = contentLength > 0 ? resumeOffset + contentLength : 0;
        long downloaded = resumeOffset;

        try (InputStream input = connection.getInputStream(); FileOutputStream outputStream = new FileOutputStream(partial, append)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // A cancel usually shows up here as an IOException from the disconnected
                // connection rather than through this flag. Either way the ".part" file stays on
                // disk, and the next download with the same file name resumes from it.
                if (task.cancelled) {
                    throw new Exception("Download cancelled");
                }

                outputStream.write(buffer, 0, read);
                downloaded += read;
                notifyProgress(task.taskId, fileName, downloaded, totalBytes);
            }
        } finally {
            // Runs on success, failure and cancel alike, releasing the connection.
            connection.disconnect();
        }
        // If the rename fails, the complete .part file stays behind and the next request for this
        // name resumes from its full length.
        if (!partial.renameTo(output)) {
            throw new Exception("Failed to move the download into place");
        }

        JSObject result = new JSObject();
        result.put("taskId", task.taskId);
        result.put("path", output.getAbsolutePath());
        result.put("uri", Uri.fromFile(output).toString());
        result.put("fileName", fileName);
        // The size on disk after the rename, including any resumed bytes.
        result.put("size", output.length());
        return result;
    }

    private void notifyProgress(String taskId, String fileName, long bytesDownloaded, long totalBytes) {
        JSObject progress = new JSObject();
        progress.put("taskId", taskId);
        progress.put("fileName", fileName);
        progress.put("bytesDownloaded", bytesDownloaded);
        // With an unknown total, progress events carry only bytesDownloaded.
        if (totalBytes > 0) {
            progress.put("totalBytes", totalBytes);
            // Clamped at 1.0 in case the server sends more than announced; 750000 of 1500000 gives
            // 0.5.
            progress.put("percent", Math.min(1.0, bytesDownloaded / (double) totalBytes));
        }
        notifyListeners("downloadProgress", progress);
    }

    private String appendAccessToken(String dlink, String token) {
        Uri uri = Uri.parse(dlink);
        // An access_token already in the dlink is kept, so the parameter is never duplicated.
        if (uri.getQueryParameter("access_token") != null) {
            return dlink;
        }
        return uri.buildUpon().appendQueryParameter("access_token", token).build().toString();
    }

    private boolean isInsideDirectory(File directory, File file) {
        try {
            // The trailing separator stops a sibling such as "baidu-netdisk-import2" from matching
            // the prefix and also excludes the directory itself.
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException error) {
            // Paths that cannot be canonicalized are treated as outside.
            return false;
        }
    }

    private String sanitizeFileName(String fileName) {
        // Replaces each character from the set backslash, slash, colon, asterisk, question mark,
        // quote, angle brackets and pipe with "_", so "a/b:c.txt" becomes "a_b_c.txt". Different
        // names can therefore map to the same output and .part file.
        return fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    @Override
    protected void handleOnDestroy() {
        // Disconnecting each task makes blocked reads fail; shutdownNow then interrupts the pool
        // threads.
        for (DownloadTask task : downloads.values()) {
            task.cancel();
        }
        downloads.clear();
        executor.shutdownNow();
        super.handleOnDestroy();
    }

    private static class DownloadTask {
        final String taskId;
        /**
         * Volatile because cancel() writes it from another thread while the download loop reads
         * it.
         */
        volatile boolean cancelled = false;
        volatile HttpURLConnection connection;

        DownloadTask(String taskId) {
            this.taskId = taskId;
        }

        /**
         * Disconnect may also run while the download thread is still using the connection; the
         * resulting IOException ends the job as a failed download.
         */
        void cancel() {
            cancelled = true;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
