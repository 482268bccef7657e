/*
 * fetch posts a ticket and a sentence range as JSON to an endpoint and reads a JSON reply. It then
 * downloads audioUrl, resolved against the endpoint, and compares the lowercase hex SHA-256 of the
 * audio with audioSha256. The audio is written to destination plus ".part" and renamed into place,
 * and the first audio track is probed to return duration, sample rate and channels as JSON. cancel
 * can run on another thread: it bumps revision and disconnects the current connection. fetch
 * snapshots revision at the start and aborts at each stage where the field no longer matches.
 * Every failure collapses into one fixed error JSON.
 */
package io.sytarex.capacitor.nativeaudio;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Downloads the audio of one narration sentence, verifies its SHA-256 and
 * writes it to the requested destination file.
 */
final class CloudNarrationDownload {
    /**
     * Volatile so cancel, running on another thread, sees the connection that is currently open.
     */
    private volatile java.net.HttpURLConnection connection;
    private volatile long revision;

    void cancel() {
        revision += 1;
        java.net.HttpURLConnection current = connection;
        if (current != null) current.disconnect();
    }

    private java.net.HttpURLConnection open(java.net.URL url, long expected) throws Exception {
        boolean secure = "https".equals(url.getProtocol());
        boolean localCleartext = "http".equals(url.getProtocol())
                && ("127.0.0.1".equals(url.getHost()) || "localhost".equals(url.getHost()));
        if (!secure && !localCleartext) throw new IOException("在线朗读需要安全连接");
        if (url.getUserInfo() != null) throw new IOException("Invalid speech URL");
        java.net.HttpURLConnection next = (java.net.HttpURLConnection) url.openConnection();
        next.setInstanceFollowRedirects(false);
        next.setConnectTimeout(15000);
        next.setReadTimeout(240000);
        // The connection is published before the revision check. A cancel that races in between
        // either bumps revision first and is caught here, or sees this connection and disconnects
        // it.
        connection = next;
        if (expected != revision) {
            next.disconnect();
            throw new IOException("朗读已取消");
        }
        return next;
    }

    private byte[] read(java.net.HttpURLConnection target, int limit, long expected) throws Exception {
        int status = target.getResponseCode();
        // Any status other than 200, including redirects, fails the request before the body is
        // read.
        if (status != 200) throw new IOException("在线朗读请求失败（" + status + "）");
        try {
            try (java.io.InputStream input = target.getInputStream();
                 java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
                byte[] chunk = new byte[32768];
                for (int count; (count = input.read(chunk)) != -1;) {
                    if (expected != revision) throw new IOException("朗读已取消");
                    // The limit is checked before each write: 2 MiB (2,097,152 bytes) for the JSON
                    // reply and 32 MiB (33,554,432 bytes) for the audio.
                    if (output.size() + count > limit) throw new IOException("在线音频过大");
                    output.write(chunk, 0, count);
                }
                return output.toByteArray();
            }
        } finally {
            target.disconnect();
        }
    }

    String fetch(String argumentsJson) {
        java.io.File temporary = null;
        try {
            // This local snapshot shadows the field; comparing the two later reveals a cancel made
            // after fetch began.
            long revision = this.revision;
            JSONObject input = new JSONObject(argumentsJson);
            JSONObject source = input.getJSONObject("connection");
            JSONObject sentence = input.getJSONObject("sentence");
            java.net.URL endpoint = new java.net.URL(source.getString("endpoint"));
            java.net.HttpURLConnection http = open(endpoint, revision);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            byte[] body = new JSONObject()
                    .put("ticket", source.getString("ticket"))
                    .put("start", sentence.getInt("start"))
                    .put("end", sentence.getInt("end")).toString().getBytes("UTF-8");
            // Fixed-length streaming sends the exact byte count of the UTF-8 body.
            http.setFixedLengthStreamingMode(body.length);
            try (java.io.OutputStream out = http.getOutputStream()) { out.write(body); }
            JSONObject response = new JSONObject(new String(read(http, 2 * 1024 * 1024, revision), "UTF-8"));
            // A relative audioUrl is resolved against the endpoint URL, so it replaces the last
            // path segment of the endpoint.
            byte[] audio = read(open(new java.net.URL(endpoint, response.getString("audioUrl")), revision), 32 * 1024 * 1024, revision);
            byte[] hashBytes = MessageDigest.getInstance("SHA-256").digest(audio);
            StringBuilder actual = new StringBuilder();
            // Each byte is masked to 0–255 and printed as two lowercase hex digits, so the 32-byte
            // digest becomes 64 characters; the comparison is case-sensitive.
            for (byte value : hashBytes) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            if (!actual.toString().equals(response.getString("audioSha256"))) throw new IOException("在线音频校验失败");
            java.io.File destination = new java.io.File(input.getString("destination"));
            // Writing to a ".part" sibling keeps the destination from holding a partial file while
            // the write is in progress.
            temporary = new java.io.File(destination + ".part");
            try (java.io.OutputStream out = new java.io.FileOutputStream(temporary)) { out.write(audio); }
            // The revision is checked again after the write and before the rename, so a fetch
            // cancelled by then does not replace destination.
            if (revision != this.revision) throw new IOException("朗读已取消");
            if (!temporary.renameTo(destination)) throw new IOException("无法保存朗读音频");
            android.media.MediaExtractor extractor = new android.media.MediaExtractor();
            try {
                extractor.setDataSource(destination.getPath());
                for (int index = 0; index < extractor.getTrackCount(); index += 1) {
                    android.media.MediaFormat format = extractor.getTrackFormat(index);
                    String mime = format.getString(android.media.MediaFormat.KEY_MIME);
                    if (mime != null && mime.startsWith("audio/")) {
                        // The duration comes from the server's durationMs (for example, 2500
                        // becomes 2.5 seconds), while sample rate and channels come from the first
                        // audio track of the saved file.
                        return new JSONObject().put("duration", response.getDouble("durationMs") / 1000d)
                                .put("sampleRate", format.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE))
                                .put("channels", format.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT)).toString();
                    }
                }
                throw new IOException("无法读取在线音频格式");
            } finally {
                extractor.release();
            }
        } catch (Exception error) {
            // Removes the ".part" file if the failure came before or during the rename.
            if (temporary != null) temporary.delete();
            return "{\"error\":\"在线朗读失败，请检查网络或重新选择音色\"}";
        } finally {
            // The field is cleared so a later cancel does not disconnect a finished request.
            java.net.HttpURLConnection active = connection;
            connection = null;
            if (active != null) active.disconnect();
        }
    }
}
