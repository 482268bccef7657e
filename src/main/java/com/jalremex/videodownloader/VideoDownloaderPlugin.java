/*
 * Exposes two asynchronous plugin calls to the web layer. One downloads a separate video stream
 * and audio stream into cache files, then combines their tracks into a single MP4 in app storage.
 * The other performs a GET or POST and returns the status, headers and body. Both calls run on a
 * shared cached thread pool and settle the PluginCall from that worker thread. HTTP goes through
 * OkHttp clients whose cookie jar reads and writes the WebView's CookieManager, so native requests
 * share the web view's cookies. Downloads walk an ordered list of candidate URLs and retry each
 * one before the muxer copies the samples track by track.
 */
package com.jalremex.videodownloader;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.webkit.CookieManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@CapacitorPlugin(name = "VideoDownloader")
public class VideoDownloaderPlugin extends Plugin {

    private static final String TAG = "VideoDownloaderPlugin";
    /**
     * Upper bound on distinct URLs tried per stream, with the primary URL counted; a primary plus
     * five backups still yields four candidates.
     */
    private static final int DOWNLOAD_MAX_CANDIDATES = 4;
    /**
     * Attempts made against one URL before moving on to the next candidate.
     */
    private static final int DOWNLOAD_MAX_ATTEMPTS = 3;
    /**
     * A cached pool hands each submitted call an idle or new thread, so a long download does not
     * hold up a concurrent native request.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();
    private final OkHttpClient client = new OkHttpClient.Builder()
            .cookieJar(new CookieJar() {
                @Override
                public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                    // Each response cookie is stored under the full request URL string, in its
                    // Set-Cookie text form from Cookie.toString.
                    CookieManager cookieManager = CookieManager.getInstance();
                    String urlString = url.toString();
                    for (Cookie cookie : cookies) {
                        cookieManager.setCookie(urlString, cookie.toString());
                    }
                }

                @Override
                public List<Cookie> loadForRequest(HttpUrl url) {
                    List<Cookie> cookies = new ArrayList<>();
                    CookieManager cookieManager = CookieManager.getInstance();
                    // CookieManager returns every matching cookie as one "a=1; b=2" string, so it
                    // is split on semicolons and each pair is parsed against the request URL;
                    // fragments that fail to parse are skipped, and no stored cookies gives an
                    // empty list.
                    String cookieString = cookieManager.getCookie(url.toString());
                    if (cookieString != null && !cookieString.isEmpty()) {
                        String[] cookiesStr = cookieString.split(";");
                        for (String cookieStr : cookiesStr) {
                            Cookie cookie = Cookie.parse(url, cookieStr.trim());
                            if (cookie != null) {
                                cookies.add(cookie);
                            }
                        }
                    }
                    return cookies;
                }
            })
            .build();
    /**
     * newBuilder keeps the base client's connection pool and cookie jar and only lengthens the
     * timeouts and enables connection retry for large media bodies.
     */
    private final OkHttpClient downloadClient = client.newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build();

    @PluginMethod
    public void downloadAndMerge(PluginCall call) {
        // Both primary URLs are required; videoUrls and audioUrls are optional backup lists, and
        // fileName defaults when absent.
        String videoUrl = call.getString("videoUrl");
        String audioUrl = call.getString("audioUrl");
        String fileName = call.getString("fileName", "downloaded_video");
        JSObject headers = call.getObject("headers", new JSObject());

        if (videoUrl == null || audioUrl == null) {
            call.reject("Missing videoUrl or audioUrl");
            return;
        }

        // Candidate lists are built on the calling thread, before the work is handed to the pool.
        List<String> videoUrlCandidates = getUrlCandidates(videoUrl, call.getArray("videoUrls"));
        List<String> audioUrlCandidates = getUrlCandidates(audioUrl, call.getArray("audioUrls"));

        executorService.submit(() -> {
            try {
                File cacheDir = getContext().getCacheDir();
                // resolveInside throws IOException when the name would land outside the directory;
                // the catch below turns that into a rejected call.
                File videoTempFile = resolveInside(cacheDir, fileName + "_temp_v.mp4");
                File audioTempFile = resolveInside(cacheDir, fileName + "_temp_a.m4a");

                File filesDir = getContext().getFilesDir();
                File outputFile = resolveInside(filesDir, fileName + ".mp4");

                // Check if file already exists and is valid
                if (outputFile.exists() && outputFile.length() > 0) {
                    // Verify the file is a valid media file
                    if (isValidMediaFile(outputFile)) {
                        // A playable file left from an earlier run is returned as is, without any
                        // network traffic.
                        Log.d(TAG, "File already exists and is valid, skipping download: " + outputFile.getAbsolutePath());
                        JSObject ret = new JSObject();
                        ret.put("filePath", outputFile.getAbsolutePath());
                        call.resolve(ret);
                        return;
                    } else {
                        Log.w(TAG, "Existing file is corrupted, deleting and re-downloading: " + outputFile.getAbsolutePath());
                        // The delete result is not checked here; muxVideoAndAudio refuses to
                        // continue if the file is still present.
                        outputFile.delete();
                    }
                }

                // Download Video
                Log.d(TAG, "Downloading video stream...");
                // Video and audio are fetched one after the other on this thread, and a video
                // failure throws before audio is attempted.
                downloadFileSynchronously(videoUrlCandidates, videoTempFile, headers);

                // Download Audio
                Log.d(TAG, "Downloading audio stream...");
                downloadFileSynchronously(audioUrlCandidates, audioTempFile, headers);

                // Mux
                Log.d(TAG, "Muxing video and audio...");
                muxVideoAndAudio(videoTempFile, audioTempFile, outputFile);

                // Cleanup
                videoTempFile.delete();
                audioTempFile.delete();

                JSObject ret = new JSObject();
                ret.put("filePath", outputFile.getAbsolutePath());
                Log.d(TAG, "Mux successful. File saved at: " + outputFile.getAbsolutePath());
                call.resolve(ret);

            } catch (Exception e) {
                // Any failure from path checks, downloads or muxing ends here and rejects the call
                // with the exception's message.
                Log.e(TAG, "Error downloading or muxing streams: " + e.getMessage(), e);
                call.reject("Error downloading or muxing streams: " + e.getMessage(), e);
            }
        });
    }

    @PluginMethod
    public void makeNativeRequest(PluginCall call) {
        String url = call.getString("url");
        String method = call.getString("method", "GET");
        JSObject headers = call.getObject("headers", new JSObject());
        String data = call.getString("data");

        if (url == null) {
            call.reject("Missing url parameter");
            return;
        }

        executorService.submit(() -> {
            try {
                Request.Builder requestBuilder = new Request.Builder().url(url);

                // header() replaces any earlier value with the same name, and keys whose value
                // reads as null are left out.
                Iterator<String> iterator = headers.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = headers.getString(key);
                    if (value != null) {
                        requestBuilder.header(key, value);
                    }
                }

                if (method.equalsIgnoreCase("POST")) {
                    RequestBody body = null;
                    if (data != null) {
                        body = RequestBody.create(data, MediaType.parse("application/json; charset=utf-8"));
                    } else {
                        body = RequestBody.create(new byte[0], null);
                    }
                    requestBuilder.post(body);
                } else {
                    requestBuilder.get();
                }

                // Uses the base client with default timeouts, so its cookie jar attaches the
                // WebView cookies for this URL.
                okhttp3.Call okHttpCall = client.newCall(requestBuilder.build());
                try (Response response = okHttpCall.execute()) {
                    int statusCode = response.code();
                    // The whole body is read into a string, and non-2xx statuses still resolve, so
                    // the caller must check status.
                    String responseBody = response.body() != null ? response.body().string() : "";

                    JSObject responseHeaders = new JSObject();
                    Headers okHeaders = response.headers();
                    // A header name that repeats keeps only its last value, because put overwrites
                    // the earlier one.
                    for (int i = 0; i < okHeaders.size(); i++) {
                        responseHeaders.put(okHeaders.name(i), okHeaders.value(i));
                    }

                    JSObject ret = new JSObject();
                    ret.put("data", responseBody);
                    ret.put("status", statusCode);
                    ret.put("headers", responseHeaders);
                    call.resolve(ret);
                }
            } catch (Exception e) {
                Log.e(TAG, "Native request failed: " + e.getMessage(), e);
                call.reject("Native request failed: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Checks whether the given file is a valid, playable media file by attempting
     * to open it with MediaExtractor and verifying it has at least one video track.
     */
    private boolean isValidMediaFile(File file) {
        // Only a video track is required; a file without audio still counts as valid. Any open
        // failure returns false, and the extractor is always released.
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(file.getAbsolutePath());
            int videoTrackIndex = selectTrack(extractor, "video/");
            return videoTrackIndex >= 0;
        } catch (Exception e) {
            Log.w(TAG, "File validation failed: " + e.getMessage());
            return false;
        } finally {
            extractor.release();
        }
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links. Requiring the base path plus a
     * separator as prefix rejects a name like "../x", and it also rejects a sibling such as
     * "cache2" that would match a bare "cache" prefix.
     */
    private File resolveInside(File baseDir, String name) throws IOException {
        File file = new File(baseDir, name);
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!filePath.startsWith(basePath + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    private List<String> getUrlCandidates(String primaryUrl, JSArray backupUrls) {
        // LinkedHashSet keeps insertion order with the primary URL first and drops duplicates. For
        // primary A and backups [A, B, "", C, D, E], the loop adds B, skips the blank, adds C and
        // D, then stops at four, giving [A, B, C, D].
        Set<String> candidates = new LinkedHashSet<>();
        candidates.add(primaryUrl);
        if (backupUrls != null) {
            for (int index = 0; index < backupUrls.length() && candidates.size() < DOWNLOAD_MAX_CANDIDATES; index++) {
                String candidate = backupUrls.optString(index, "");
                if (!candidate.isEmpty()) {
                    candidates.add(candidate);
                }
            }
        }
        return new ArrayList<>(candidates);
    }

    /**
     * Tries each candidate in order and returns at the first full download. If all fail, the last
     * candidate's error is thrown; an empty list throws a generic error.
     */
    private void downloadFileSynchronously(List<String> urls, File outputFile, JSObject headers) throws IOException {
        IOException lastError = null;
        for (int index = 0; index < urls.size(); index += 1) {
            try {
                downloadFileWithRetries(urls.get(index), outputFile, headers);
                return;
            } catch (IOException error) {
                lastError = error;
                if (index + 1 < urls.size()) {
                    Log.w(TAG, "Download CDN candidate " + (index + 1) + " failed; switching to backup CDN", lastError);
                }
            }
        }
        throw lastError == null ? new IOException("No download URL candidates available") : lastError;
    }

    /**
     * Any partial file is deleted after each failure, so the next attempt or candidate starts
     * clean. The delay grows linearly: 1000 ms after the first failure, 2000 ms after the second,
     * and none after the third. A TLS error stops the retries for this URL at once.
     */
    private void downloadFileWithRetries(String url, File outputFile, JSObject headers) throws IOException {
        IOException lastError = null;
        for (int attempt = 1; attempt <= DOWNLOAD_MAX_ATTEMPTS; attempt += 1) {
            try {
                downloadFileOnce(url, outputFile, headers);
                return;
            } catch (IOException error) {
                lastError = error;
                if (outputFile.exists() && !outputFile.delete()) {
                    Log.w(TAG, "Failed to delete incomplete download: " + outputFile.getAbsolutePath());
                }
                if (attempt == DOWNLOAD_MAX_ATTEMPTS || isTlsError(lastError)) {
                    break;
                }
                long delayMs = attempt * 1000L;
                Log.w(TAG, "Download attempt " + attempt + " failed; retrying in " + delayMs + "ms", lastError);
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException interrupted) {
                    // The interrupt flag is restored before the interruption is reported as an
                    // IOException to the candidate loop.
                    Thread.currentThread().interrupt();
                    throw new IOException("Download retry interrupted", interrupted);
                }
            }
        }
        String reason = lastError == null || lastError.getMessage() == null ? "Unknown download error" : lastError.getMessage();
        throw new IOException("Download failed after " + DOWNLOAD_MAX_ATTEMPTS + " attempts: " + reason, lastError);
    }

    /**
     * Walks the whole cause chain, so an SSLException wrapped at any depth counts as a TLS
     * failure.
     */
    private boolean isTlsError(IOException error) {
        Throwable cursor = error;
        while (cursor != null) {
            if (cursor instanceof SSLException) {
                return true;
            }
            cursor = cursor.getCause();
        }
        return false;
    }

    private void downloadFileOnce(String url, File outputFile, JSObject headers) throws IOException {
        Request.Builder requestBuilder = new Request.Builder().url(url);
        boolean hasCookie = false;
        // Records whether the caller supplied a Cookie header with a non-null value, matching the
        // header name in any letter case.
        Iterator<String> iterator = headers.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = headers.getString(key);
            if (value != null) {
                requestBuilder.header(key, value);
                if (key.equalsIgnoreCase("Cookie")) {
                    hasCookie = true;
                }
            }
        }

        // Add cookies for Bilibili if not present
        if (!hasCookie && (url.contains("bilibili.com") || url.contains("bilivideo.com"))) {
            // When the URL contains either host substring and no cookie was passed in, the WebView
            // cookies stored for that fixed origin are sent instead.
            String cookieString = CookieManager.getInstance().getCookie("https://bilibili.com");
            if (cookieString != null && !cookieString.isEmpty()) {
                requestBuilder.header("Cookie", cookieString);
            }
        }

        // The cookie jar would replace a Cookie header set above, so such a request goes without it.
        Request request = requestBuilder.build();
        // The derived client shares downloadClient's pool and timeouts, so only the cookie jar
        // differs between the two paths.
        OkHttpClient callClient = request.header("Cookie") != null
                ? downloadClient.newBuilder().cookieJar(CookieJar.NO_COOKIES).build() : downloadClient;
        try (Response response = callClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                // A non-2xx status is raised as an IOException, so it takes part in the retry and
                // candidate logic like a network error.
                throw new IOException("Failed to download file: " + response.message() + " (code: " + response.code() + ")");
            }

            if (response.body() == null) {
                throw new IOException("Response body is null");
            }

            // FileOutputStream truncates any existing file, and the body is copied in 4 KiB chunks
            // without holding it all in memory.
            try (InputStream is = response.body().byteStream();
                 FileOutputStream fos = new FileOutputStream(outputFile)) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                }
            }
        }
    }

    /**
     * Both extractors are opened and their first video and audio tracks found before the output is
     * touched. Both tracks must be added before start(). The started flag limits stop() to a muxer
     * that actually started. On an IOException or runtime failure, the partial output is deleted
     * and the error rethrown.
     */
    private void muxVideoAndAudio(File videoFile, File audioFile, File outputFile) throws IOException {
        MediaMuxer muxer = null;
        boolean started = false;
        MediaExtractor videoExtractor = new MediaExtractor();
        MediaExtractor audioExtractor = new MediaExtractor();

        try {
            videoExtractor.setDataSource(videoFile.getAbsolutePath());
            audioExtractor.setDataSource(audioFile.getAbsolutePath());

            int videoTrackIndex = selectTrack(videoExtractor, "video/");
            int audioTrackIndex = selectTrack(audioExtractor, "audio/");

            // Verify tracks exist before muxing
            if (videoTrackIndex < 0) {
                throw new IOException("No video track found in " + videoFile.getName());
            }
            if (audioTrackIndex < 0) {
                throw new IOException("No audio track found in " + audioFile.getName());
            }

            if (outputFile.exists() && !outputFile.delete()) {
                throw new IOException("Failed to overwrite existing output file: " + outputFile.getAbsolutePath());
            }

            muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            int muxerVideoTrack = muxer.addTrack(videoExtractor.getTrackFormat(videoTrackIndex));
            int muxerAudioTrack = muxer.addTrack(audioExtractor.getTrackFormat(audioTrackIndex));

            muxer.start();
            started = true;

            // The video track is written in full, and only then the audio track.
            writeSamples(videoExtractor, videoTrackIndex, muxer, muxerVideoTrack);
            writeSamples(audioExtractor, audioTrackIndex, muxer, muxerAudioTrack);
        } catch (IOException | RuntimeException error) {
            if (outputFile.exists() && !outputFile.delete()) {
                Log.w(TAG, "Failed to delete incomplete output file: " + outputFile.getAbsolutePath());
            }
            throw error;
        } finally {
            if (muxer != null) {
                if (started) {
                    try {
                        muxer.stop();
                    } catch (RuntimeException error) {
                        Log.w(TAG, "Failed to stop muxer cleanly", error);
                    }
                }
                muxer.release();
            }
            videoExtractor.release();
            audioExtractor.release();
        }
    }

    /**
     * Returns the index of the first track whose MIME type starts with the prefix, so "video/avc"
     * matches "video/"; -1 means there is none.
     */
    private int selectTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                return i;
            }
        }
        return -1;
    }

    private void writeSamples(MediaExtractor extractor, int extractorTrackIndex, MediaMuxer muxer, int muxerTrackIndex) throws IOException {
        MediaFormat sourceFormat = extractor.getTrackFormat(extractorTrackIndex);
        final int bufferSize = 1024 * 1024;
        // The buffer is at least 1 MiB and grows to the track's declared maximum sample size when
        // that is larger.
        final int inputBufferSize = sourceFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                ? Math.max(bufferSize, sourceFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
                : bufferSize;
        ByteBuffer buffer = ByteBuffer.allocateDirect(inputBufferSize);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        // Selecting the track makes readSampleData return this track's samples, and a negative
        // size marks the end of the stream.
        extractor.selectTrack(extractorTrackIndex);
        try {
            while (true) {
                buffer.clear();
                int sampleSize = extractor.readSampleData(buffer, 0);
                if (sampleSize < 0) {
                    break;
                }

                // Samples reported for any other track are skipped rather than written under this
                // track's index.
                if (extractor.getSampleTrackIndex() != extractorTrackIndex) {
                    extractor.advance();
                    continue;
                }

                bufferInfo.set(0, sampleSize, extractor.getSampleTime(), extractor.getSampleFlags());
                muxer.writeSampleData(muxerTrackIndex, buffer, bufferInfo);
                extractor.advance();
            }
        } finally {
            // Unselecting in finally leaves the extractor without this track selected, even when a
            // write throws.
            extractor.unselectTrack(extractorTrackIndex);
        }
    }
}
