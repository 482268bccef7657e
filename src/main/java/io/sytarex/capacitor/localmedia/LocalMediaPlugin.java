package io.sytarex.capacitor.localmedia;

import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

@CapacitorPlugin(name = "LocalMedia")
public class LocalMediaPlugin extends Plugin {
  private static final String MEDIA_DIRECTORY = "local-media";
  private static final String AUDIOBOOK_COVER_DIRECTORY = "audiobook-covers";
  private static final String FINGERPRINT_ALGORITHM = "wt-audio-envelope-v1";
  private static final String SPARSE_FINGERPRINT_ALGORITHM =
    "wt-audio-envelope-sparse-v1";
  private static final long SPARSE_FINGERPRINT_WINDOW_US = 3_000_000L;
  private static final int MAX_AUDIOBOOK_COVER_BYTES = 10 * 1024 * 1024;
  private static final double[] SPARSE_FINGERPRINT_RATIOS = {
    0.04,
    0.12,
    0.2,
    0.28,
    0.36,
    0.44,
    0.56,
    0.64,
    0.72,
    0.8,
    0.88,
    0.96
  };
  private static final Pattern RESOURCE_ID_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{1,128}$");

  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final Set<String> cancelledAlignments = ConcurrentHashMap.newKeySet();

  @PluginMethod
  public void cancelAlignment(PluginCall call) {
    String requestId = call.getString("requestId");
    if (requestId != null) cancelledAlignments.add(requestId);
    call.resolve();
  }

  @PluginMethod
  public void analyzeAlignment(PluginCall call) {
    String path = call.getString("path");
    String requestId = call.getString("requestId");
    if (path == null || requestId == null) {
      call.reject("Missing alignment request");
      return;
    }
    executor.execute(() -> {
      try {
        call.resolve(
          AlignmentExtractor.read(getContext(), path, () -> cancelledAlignments.contains(requestId))
        );
      } catch (Exception error) {
        call.reject(error.getMessage(), "ALIGNMENT_FAILED", error);
      } finally {
        cancelledAlignments.remove(requestId);
      }
    });
  }

  @PluginMethod
  public void inspectAudiobook(PluginCall call) {
    String path = call.getString("path");
    if (path == null || path.trim().isEmpty()) {
      call.reject("Missing media path", "MEDIA_PATH_REQUIRED");
      return;
    }
    executor.execute(() -> {
      MediaMetadataRetriever metadata = new MediaMetadataRetriever();
      try {
        if (path.startsWith("content://")) {
          metadata.setDataSource(getContext(), Uri.parse(path));
        } else {
          File source = fileForPath(path);
          if (source == null || !source.exists()) {
            throw new IllegalArgumentException("Selected media is missing");
          }
          metadata.setDataSource(source.getAbsolutePath());
        }
        String audio = metadata.extractMetadata(
          MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO
        );
        if (audio == null) {
          throw new IllegalArgumentException("所选文件没有可识别的音轨");
        }
        JSObject result = new JSObject();
        putMetadata(
          result,
          "title",
          metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
        );
        putMetadata(
          result,
          "album",
          metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)
        );
        putMetadata(
          result,
          "artist",
          metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
        );
        putMetadata(
          result,
          "author",
          metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR)
        );
        putMetadata(
          result,
          "composer",
          metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER)
        );
        putMetadata(
          result,
          "authors",
          metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR)
        );
        try {
          readMp4AudiobookTags(path, result);
        } catch (Exception error) {
          Log.w("LocalMedia", "Unable to read MP4 audiobook tags", error);
        }
        MediaExtractor languageExtractor = new MediaExtractor();
        try {
          setExtractorSource(languageExtractor, path);
          for (int index = 0; index < languageExtractor.getTrackCount(); index += 1) {
            MediaFormat format = languageExtractor.getTrackFormat(index);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime == null || !mime.startsWith("audio/") || !format.containsKey(MediaFormat.KEY_LANGUAGE)) continue;
            String language = format.getString(MediaFormat.KEY_LANGUAGE);
            if (language != null && !language.equals("und") && !language.trim().isEmpty()) {
              putMetadata(result, "language", language);
              break;
            }
          }
        } catch (Exception error) {
          Log.w("LocalMedia", "Unable to read audiobook language", error);
        } finally {
          languageExtractor.release();
        }
        String durationText = metadata.extractMetadata(
          MediaMetadataRetriever.METADATA_KEY_DURATION
        );
        result.put("durationMs", durationText == null ? 0L : Long.parseLong(durationText));
        String mimeType = metadata.extractMetadata(
          MediaMetadataRetriever.METADATA_KEY_MIMETYPE
        );
        result.put("mimeType", mimeType == null ? containerMimeType(path, false) : mimeType);
        result.put("protectedContent", false);
        result.put("chapters", parseEmbeddedChapters(path, result.getLong("durationMs")));
        try {
          JSObject cover = saveEmbeddedCover(metadata.getEmbeddedPicture());
          if (cover != null) result.put("cover", cover);
        } catch (Exception coverError) {
          Log.w("LocalMedia", "Unable to extract embedded audiobook cover", coverError);
        }
        call.resolve(result);
      } catch (Exception error) {
        call.reject(error.getMessage(), "AUDIOBOOK_INSPECT_FAILED", error);
      } finally {
        try {
          metadata.release();
        } catch (Exception ignored) {}
      }
    });
  }

  private void putMetadata(JSObject result, String key, String value) {
    if (value == null || value.trim().isEmpty()) return;
    result.put(key, value.trim());
  }

  private void readMp4AudiobookTags(String path, JSObject result) throws Exception {
    if (path.startsWith("content://")) {
      try (
        ParcelFileDescriptor descriptor = getContext()
          .getContentResolver()
          .openFileDescriptor(Uri.parse(path), "r")
      ) {
        if (descriptor == null) return;
        try (
          FileInputStream input = new FileInputStream(descriptor.getFileDescriptor())
        ) {
          scanMp4Tags(input.getChannel(), 0, input.getChannel().size(), 0, null, result);
        }
      }
      return;
    }
    File source = fileForPath(path);
    if (source == null || !source.exists()) return;
    try (FileInputStream input = new FileInputStream(source)) {
      scanMp4Tags(input.getChannel(), 0, input.getChannel().size(), 0, null, result);
    }
  }

  // Walks MP4 atoms; tagKey is "ilst" inside the item list, or the item atom type inside an item.
  private void scanMp4Tags(
    FileChannel channel,
    long start,
    long end,
    int depth,
    String tagKey,
    JSObject result
  ) throws Exception {
    if (depth > 8) return;
    long position = start;
    int guard = 0;
    while (position + 8 <= end && guard < 4096) {
      guard += 1;
      ByteBuffer header = ByteBuffer.allocate(16).order(java.nio.ByteOrder.BIG_ENDIAN);
      if (!readMp4Bytes(channel, header, position, Math.min(16, end - position))) break;
      header.flip();
      long size = Integer.toUnsignedLong(header.getInt());
      byte[] typeBytes = new byte[4];
      header.get(typeBytes);
      String type = new String(typeBytes, StandardCharsets.ISO_8859_1);
      int headerSize = 8;
      if (size == 1) {
        if (header.remaining() < 8) break;
        size = header.getLong();
        headerSize = 16;
      } else if (size == 0) {
        size = end - position;
      }
      if (size < headerSize || position + size > end) break;
      long bodyStart = position + headerSize;
      long bodyEnd = position + size;
      if ("moov".equals(type) || "udta".equals(type) || "ilst".equals(type)) {
        scanMp4Tags(channel, bodyStart, bodyEnd, depth + 1, "ilst".equals(type) ? "ilst" : null, result);
      } else if ("meta".equals(type) && bodyStart + 4 <= bodyEnd) {
        // The meta atom starts with a 4-byte version/flags field.
        scanMp4Tags(channel, bodyStart + 4, bodyEnd, depth + 1, null, result);
      } else if (
        "ilst".equals(tagKey) &&
        ("©wrt".equals(type) || "©nrt".equals(type) || "©cmt".equals(type) || "©ART".equals(type))
      ) {
        scanMp4Tags(channel, bodyStart, bodyEnd, depth + 1, type, result);
      } else if ("data".equals(type) && tagKey != null && bodyEnd - bodyStart >= 8) {
        long dataSize = bodyEnd - bodyStart;
        if (dataSize > 65_536) {
          position = bodyEnd;
          continue;
        }
        ByteBuffer data = ByteBuffer.allocate((int) dataSize).order(java.nio.ByteOrder.BIG_ENDIAN);
        if (!readMp4Bytes(channel, data, bodyStart, data.capacity())) break;
        data.flip();
        // 1 = UTF-8 text, 2 = UTF-16BE text
        int valueType = data.getInt() & 0xffffff;
        data.getInt();
        if (valueType == 1 || valueType == 2) {
          byte[] valueBytes = new byte[data.remaining()];
          data.get(valueBytes);
          String value = new String(
            valueBytes,
            valueType == 2 ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_8
          ).replace("\u0000", "").trim();
          if ("©wrt".equals(tagKey)) putMetadata(result, "composer", value);
          else if ("©nrt".equals(tagKey)) putMetadata(result, "narrator", value);
          else if ("©cmt".equals(tagKey)) putMetadata(result, "comment", value);
          else if ("©ART".equals(tagKey)) putMetadata(result, "authors", value);
        }
      }
      position += size;
    }
  }

  private boolean readMp4Bytes(
    FileChannel channel,
    ByteBuffer target,
    long position,
    long expectedRemaining
  ) throws Exception {
    while (target.position() < expectedRemaining) {
      int read = channel.read(target, position + target.position());
      if (read <= 0) return false;
    }
    return true;
  }

  private JSObject saveEmbeddedCover(byte[] bytes) throws Exception {
    if (
      bytes == null ||
      bytes.length == 0 ||
      bytes.length > MAX_AUDIOBOOK_COVER_BYTES
    ) return null;
    String mimeType = embeddedImageMimeType(bytes);
    if (mimeType == null) return null;
    String extension =
      "image/png".equals(mimeType)
        ? ".png"
        : "image/webp".equals(mimeType)
          ? ".webp"
          : ".jpg";
    File directory = audiobookCoverDirectory();
    ensureDirectory(directory);
    File target = new File(directory, UUID.randomUUID() + extension);
    try (FileOutputStream output = new FileOutputStream(target)) {
      output.write(bytes);
    }
    JSObject result = new JSObject();
    result.put("path", Uri.fromFile(target).toString());
    result.put("mimeType", mimeType);
    result.put("sizeBytes", bytes.length);
    return result;
  }

  private String embeddedImageMimeType(byte[] bytes) {
    if (
      bytes.length >= 3 &&
      (bytes[0] & 0xff) == 0xff &&
      (bytes[1] & 0xff) == 0xd8 &&
      (bytes[2] & 0xff) == 0xff
    ) return "image/jpeg";
    if (
      bytes.length >= 8 &&
      (bytes[0] & 0xff) == 0x89 &&
      bytes[1] == 0x50 &&
      bytes[2] == 0x4e &&
      bytes[3] == 0x47
    ) return "image/png";
    if (
      bytes.length >= 12 &&
      bytes[0] == 0x52 &&
      bytes[1] == 0x49 &&
      bytes[2] == 0x46 &&
      bytes[3] == 0x46 &&
      bytes[8] == 0x57 &&
      bytes[9] == 0x45 &&
      bytes[10] == 0x42 &&
      bytes[11] == 0x50
    ) return "image/webp";
    return null;
  }

  @PluginMethod
  public void deleteTemporaryAudiobookCover(PluginCall call) {
    String path = call.getString("path");
    if (path == null || path.trim().isEmpty()) {
      call.resolve();
      return;
    }
    executor.execute(() -> {
      try {
        File target = fileForPath(path);
        File root = audiobookCoverDirectory();
        if (
          target == null ||
          !target.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)
        ) {
          throw new IllegalArgumentException("Invalid temporary cover path");
        }
        if (target.exists() && !target.delete()) {
          throw new IllegalStateException("Unable to delete temporary cover");
        }
        call.resolve();
      } catch (Exception error) {
        call.reject(error.getMessage(), "AUDIOBOOK_COVER_DELETE_FAILED", error);
      }
    });
  }

  private JSArray parseEmbeddedChapters(String path, long durationMs) {
    File temporary = null;
    boolean deleteTemporary = false;
    try {
      temporary = fileForPath(path);
      if (temporary == null && path.startsWith("content://")) {
        // Content URIs need a local copy for random access parsing.
        temporary = File.createTempFile("audiobook_metadata_", ".media", getContext().getCacheDir());
        deleteTemporary = true;
        try (
          InputStream input = openSource(path);
          FileOutputStream output = new FileOutputStream(temporary)
        ) {
          byte[] buffer = new byte[1024 * 1024];
          int read;
          while ((read = input.read(buffer)) >= 0) if (read > 0) output.write(buffer, 0, read);
        }
      }
      List<ChapterInfo> chapters = new ArrayList<>();
      if (temporary != null && temporary.exists()) {
        try (RandomAccessFile file = new RandomAccessFile(temporary, "r")) {
          chapters = hasId3Header(file)
            ? parseId3Chapters(file)
            : parseMp4Chapters(file);
        }
        if (chapters.isEmpty()) chapters = parseTimedTextChapters(path);
      }
      chapters.sort(Comparator.comparingLong(chapter -> chapter.startMs));
      JSArray result = new JSArray();
      for (int index = 0; index < chapters.size(); index += 1) {
        ChapterInfo chapter = chapters.get(index);
        long endMs = index + 1 < chapters.size()
          ? chapters.get(index + 1).startMs
          : durationMs;
        if (chapter.endMs > chapter.startMs) endMs = chapter.endMs;
        if (durationMs > 0) endMs = Math.min(durationMs, endMs);
        if (endMs <= chapter.startMs) continue;
        JSObject item = new JSObject();
        item.put("index", result.length());
        item.put(
          "title",
          chapter.title == null || chapter.title.trim().isEmpty()
            ? "第 " + (result.length() + 1) + " 章"
            : chapter.title.trim()
        );
        item.put("startMs", chapter.startMs);
        item.put("endMs", endMs);
        result.put(item);
      }
      return result;
    } catch (Exception error) {
      Log.w("LocalMedia", "Unable to parse embedded audiobook chapters", error);
      return new JSArray();
    } finally {
      if (deleteTemporary && temporary != null) temporary.delete();
    }
  }

  private boolean hasId3Header(RandomAccessFile file) throws Exception {
    if (file.length() < 10) return false;
    file.seek(0);
    return file.readUnsignedByte() == 'I' &&
      file.readUnsignedByte() == 'D' &&
      file.readUnsignedByte() == '3';
  }

  private List<ChapterInfo> parseId3Chapters(RandomAccessFile file) throws Exception {
    List<ChapterInfo> result = new ArrayList<>();
    file.seek(3);
    int major = file.readUnsignedByte();
    file.skipBytes(2);
    long size = readSyncSafeInt(file);
    long limit = Math.min(file.length(), 10 + Math.min(size, 16 * 1024 * 1024));
    while (file.getFilePointer() + 10 <= limit) {
      byte[] idBytes = new byte[4];
      file.readFully(idBytes);
      String id = new String(idBytes, StandardCharsets.ISO_8859_1);
      if (idBytes[0] == 0) break;
      // ID3v2.4 frame sizes are sync-safe, v2.3 sizes are plain 32-bit.
      long frameSize = major == 4
        ? readSyncSafeInt(file)
        : readUnsignedInt(file);
      file.skipBytes(2);
      long frameEnd = Math.min(limit, file.getFilePointer() + frameSize);
      if (frameSize < 0 || frameEnd < file.getFilePointer()) break;
      if ("CHAP".equals(id) && frameSize <= 1048576) {
        ChapterInfo chapter = parseId3ChapterFrame(file, frameEnd, major);
        if (chapter != null) result.add(chapter);
      }
      file.seek(frameEnd);
    }
    return result;
  }

  private ChapterInfo parseId3ChapterFrame(
    RandomAccessFile file,
    long frameEnd,
    int major
  ) throws Exception {
    // Skip the null-terminated element id.
    while (file.getFilePointer() < frameEnd && file.readUnsignedByte() != 0) {}
    if (file.getFilePointer() + 16 > frameEnd) return null;
    long startMs = readUnsignedInt(file);
    long endMs = readUnsignedInt(file);
    file.skipBytes(8);
    String title = null;
    while (file.getFilePointer() + 10 <= frameEnd) {
      byte[] idBytes = new byte[4];
      file.readFully(idBytes);
      if (idBytes[0] == 0) break;
      String id = new String(idBytes, StandardCharsets.ISO_8859_1);
      long size = major == 4 ? readSyncSafeInt(file) : readUnsignedInt(file);
      file.skipBytes(2);
      long end = Math.min(frameEnd, file.getFilePointer() + size);
      if ("TIT2".equals(id) && size > 1 && size < 65536) {
        int encoding = file.readUnsignedByte();
        byte[] valueBytes = new byte[(int) Math.max(0, end - file.getFilePointer())];
        file.readFully(valueBytes);
        title = decodeId3Text(encoding, valueBytes);
      }
      file.seek(end);
    }
    return new ChapterInfo(startMs, endMs, title);
  }

  private String decodeId3Text(int encoding, byte[] bytes) {
    Charset charset = encoding == 3
      ? StandardCharsets.UTF_8
      : encoding == 2
        ? StandardCharsets.UTF_16BE
        : encoding == 1
          ? StandardCharsets.UTF_16
          : StandardCharsets.ISO_8859_1;
    return new String(bytes, charset).replace("\u0000", "").trim();
  }

  private List<ChapterInfo> parseMp4Chapters(RandomAccessFile file) throws Exception {
    ArrayList<ChapterInfo> chapters = new ArrayList<>();
    parseMp4Atoms(file, 0, file.length(), 0, chapters);
    return chapters;
  }

  private List<ChapterInfo> parseTimedTextChapters(String path) {
    List<ChapterInfo> chapters = new ArrayList<>();
    MediaExtractor extractor = new MediaExtractor();
    try {
      if (path.startsWith("content://")) {
        extractor.setDataSource(getContext(), Uri.parse(path), null);
      } else {
        File source = fileForPath(path);
        if (source == null || !source.exists()) return chapters;
        extractor.setDataSource(source.getAbsolutePath());
      }
      for (int index = 0; index < extractor.getTrackCount() && chapters.isEmpty(); index += 1) {
        MediaFormat format = extractor.getTrackFormat(index);
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (mime == null || (!mime.startsWith("text/") && !mime.contains("tx3g"))) continue;
        extractor.selectTrack(index);
        ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
        while (chapters.size() < 500) {
          buffer.clear();
          int size = extractor.readSampleData(buffer, 0);
          if (size < 0) break;
          long startMs = Math.max(0, extractor.getSampleTime() / 1000);
          byte[] sample = new byte[size];
          buffer.position(0);
          buffer.get(sample);
          String title = decodeTimedTextSample(sample);
          if (!title.isEmpty()) chapters.add(new ChapterInfo(startMs, 0, title));
          if (!extractor.advance()) break;
        }
        extractor.unselectTrack(index);
      }
    } catch (Exception error) {
      Log.w("LocalMedia", "Unable to parse QuickTime chapter track", error);
      chapters.clear();
    } finally {
      extractor.release();
    }
    return chapters;
  }

  private String decodeTimedTextSample(byte[] bytes) {
    if (bytes.length == 0) return "";
    int textStart = 0;
    int textLength = bytes.length;
    // tx3g samples start with a 16-bit text length.
    if (bytes.length >= 2) {
      int declaredLength = ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
      if (declaredLength > 0 && declaredLength <= bytes.length - 2) {
        textStart = 2;
        textLength = declaredLength;
      }
    }
    Charset charset = StandardCharsets.UTF_8;
    if (textLength >= 2) {
      int bom = ((bytes[textStart] & 0xff) << 8) | (bytes[textStart + 1] & 0xff);
      if (bom == 0xfeff || bom == 0xfffe) charset = StandardCharsets.UTF_16;
    }
    return new String(bytes, textStart, textLength, charset)
      .replace("\u0000", "")
      .trim();
  }

  private void parseMp4Atoms(
    RandomAccessFile file,
    long start,
    long end,
    int depth,
    List<ChapterInfo> chapters
  ) throws Exception {
    if (depth > 6) return;
    long offset = start;
    while (offset + 8 <= end) {
      file.seek(offset);
      long size = readUnsignedInt(file);
      byte[] typeBytes = new byte[4];
      file.readFully(typeBytes);
      String type = new String(typeBytes, StandardCharsets.ISO_8859_1);
      long headerSize = 8;
      if (size == 1) {
        size = file.readLong();
        headerSize = 16;
      } else if (size == 0) {
        size = end - offset;
      }
      if (size < headerSize || offset + size > end) return;
      long payload = offset + headerSize;
      long payloadEnd = offset + size;
      if ("chpl".equals(type)) {
        parseNeroChapterAtom(file, payload, payloadEnd, chapters);
      } else if ("moov".equals(type) || "udta".equals(type)) {
        parseMp4Atoms(file, payload, payloadEnd, depth + 1, chapters);
      } else if ("meta".equals(type) && payload + 4 <= payloadEnd) {
        parseMp4Atoms(file, payload + 4, payloadEnd, depth + 1, chapters);
      }
      offset = payloadEnd;
    }
  }

  private void parseNeroChapterAtom(
    RandomAccessFile file,
    long start,
    long end,
    List<ChapterInfo> chapters
  ) throws Exception {
    file.seek(start);
    if (file.getFilePointer() + 5 > end) return;
    int version = file.readUnsignedByte();
    file.skipBytes(3);
    if (version > 0) {
      if (file.getFilePointer() + 4 > end) return;
      file.skipBytes(4);
    }
    int count = file.readUnsignedByte();
    if (count > 250) return;
    for (int index = 0; index < count && file.getFilePointer() + 9 <= end; index += 1) {
      // Start times are in 100-nanosecond units.
      long startTime = file.readLong();
      int titleLength = file.readUnsignedByte();
      if (titleLength <= 0 || file.getFilePointer() + titleLength > end) {
        if (titleLength == 0) {
          chapters.add(new ChapterInfo(Math.max(0, startTime / 10_000), 0, null));
          continue;
        }
        return;
      }
      byte[] titleBytes = new byte[titleLength];
      file.readFully(titleBytes);
      chapters.add(new ChapterInfo(
        Math.max(0, startTime / 10_000),
        0,
        new String(titleBytes, StandardCharsets.UTF_8).trim()
      ));
    }
  }

  private long readSyncSafeInt(RandomAccessFile file) throws Exception {
    return ((long) file.readUnsignedByte() << 21) |
      ((long) file.readUnsignedByte() << 14) |
      ((long) file.readUnsignedByte() << 7) |
      file.readUnsignedByte();
  }

  private long readUnsignedInt(RandomAccessFile file) throws Exception {
    return Integer.toUnsignedLong(file.readInt());
  }

  private static class ChapterInfo {
    final long startMs;
    final long endMs;
    final String title;

    ChapterInfo(long startMs, long endMs, String title) {
      this.startMs = startMs;
      this.endMs = endMs;
      this.title = title;
    }
  }

  @PluginMethod
  public void analyzeMedia(PluginCall call) {
    String path = call.getString("path");
    if (path == null || path.trim().isEmpty()) {
      call.reject("Missing media path", "MEDIA_PATH_REQUIRED");
      return;
    }
    executor.execute(() -> {
      try {
        String fingerprintMode = SPARSE_FINGERPRINT_ALGORITHM.equals(
          call.getString("expectedFingerprintAlgorithm")
        )
          ? "sparse"
          : "full";
        call.resolve(
          analyze(
            path,
            call.getString("expectedExactSha256"),
            fingerprintMode
          )
        );
      } catch (Exception error) {
        call.reject(error.getMessage(), "MEDIA_ANALYZE_FAILED", error);
      }
    });
  }

  @PluginMethod
  public void importMedia(PluginCall call) {
    String path = call.getString("sourcePath");
    String resourceId = call.getString("resourceId");
    String name = call.getString("originalName", "media");
    String fingerprintMode = Boolean.TRUE.equals(
      call.getBoolean("skipAudioFingerprint", false)
    )
      ? "skip"
      : call.getString("fingerprintMode", "full");
    if (path == null || path.trim().isEmpty()) {
      call.reject("Missing media source path", "MEDIA_PATH_REQUIRED");
      return;
    }
    if (!isValidResourceId(resourceId)) {
      call.reject("Invalid media resource id", "MEDIA_RESOURCE_ID_INVALID");
      return;
    }
    executor.execute(() -> {
      File temporary = null;
      try {
        File directory = resourceDirectory(resourceId);
        ensureDirectory(directory);
        String extension = safeExtension(name);
        temporary = new File(directory, ".incoming-" + UUID.randomUUID() + extension);
        copySource(path, temporary);
        JSObject result = analyze(temporary.getAbsolutePath(), null, fingerprintMode);
        File finalFile = new File(directory, "original" + extension);
        File[] existing = directory.listFiles();
        if (existing != null) {
          for (File item : existing) {
            if (!item.equals(temporary) && !item.delete()) {
              throw new IllegalStateException("Unable to replace existing local media");
            }
          }
        }
        if (!temporary.renameTo(finalFile)) {
          copyFile(temporary, finalFile);
          if (!temporary.delete()) temporary.deleteOnExit();
        }
        result.put("resourceId", resourceId);
        result.put("filePath", Uri.fromFile(finalFile).toString());
        result.put("storedFileName", finalFile.getName());
        call.resolve(result);
      } catch (Exception error) {
        if (temporary != null && temporary.exists()) {
          temporary.delete();
        }
        call.reject(error.getMessage(), "MEDIA_IMPORT_FAILED", error);
      }
    });
  }

  @PluginMethod
  public void getStoredMedia(PluginCall call) {
    String resourceId = call.getString("resourceId");
    if (!isValidResourceId(resourceId)) {
      call.reject("Invalid media resource id", "MEDIA_RESOURCE_ID_INVALID");
      return;
    }
    executor.execute(() -> {
      try {
        File file = findStoredFile(resourceId);
        if (file == null) {
          throw new IllegalStateException("Local media is missing");
        }
        JSObject result = new JSObject();
        result.put("resourceId", resourceId);
        result.put("filePath", Uri.fromFile(file).toString());
        result.put("storedFileName", file.getName());
        result.put("sizeBytes", file.length());
        call.resolve(result);
      } catch (Exception error) {
        call.reject(error.getMessage(), "MEDIA_NOT_FOUND", error);
      }
    });
  }

  @PluginMethod
  public void deleteStoredMedia(PluginCall call) {
    String resourceId = call.getString("resourceId");
    if (!isValidResourceId(resourceId)) {
      call.reject("Invalid media resource id", "MEDIA_RESOURCE_ID_INVALID");
      return;
    }
    executor.execute(() -> {
      try {
        deleteRecursively(resourceDirectory(resourceId));
        call.resolve();
      } catch (Exception error) {
        call.reject(error.getMessage(), "MEDIA_DELETE_FAILED", error);
      }
    });
  }

  @Override
  protected void handleOnDestroy() {
    executor.shutdownNow();
    super.handleOnDestroy();
  }

  private JSObject analyze(
    String path,
    String expectedExactSha256,
    String fingerprintMode
  ) throws Exception {
    MediaInfo info = inspectTracks(path);
    if (!info.hasAudio) {
      throw new IllegalArgumentException("所选音视频没有可识别的音轨");
    }
    File file = fileForPath(path);
    long size = file != null ? file.length() : sourceSize(path);
    JSObject result = new JSObject();
    result.put("sizeBytes", size);
    result.put("durationMs", Math.max(0, info.durationUs / 1000));
    result.put("mimeType", containerMimeType(path, info.hasVideo));
    result.put("mediaKind", info.hasVideo ? "video" : "audio");
    String exactSha256 = sha256(path);
    result.put("exactSha256", exactSha256);
    JSObject fingerprint = new JSObject();
    boolean useSparseFingerprint = "sparse".equals(fingerprintMode);
    fingerprint.put(
      "algorithm",
      useSparseFingerprint
        ? SPARSE_FINGERPRINT_ALGORITHM
        : FINGERPRINT_ALGORITHM
    );
    fingerprint.put("version", 1);
    // An exact hash match makes the audio fingerprint unnecessary.
    boolean fullHashMatches = expectedExactSha256 != null &&
      !expectedExactSha256.isEmpty() &&
      expectedExactSha256.equals(exactSha256);
    JSArray checkpoints = "skip".equals(fingerprintMode) || fullHashMatches
      ? new JSArray()
      : useSparseFingerprint
        ? decodeSparseFingerprint(path, info.durationUs)
        : decodeFingerprint(path);
    fingerprint.put("checkpoints", checkpoints);
    result.put("audioFingerprint", fingerprint);
    return result;
  }

  private MediaInfo inspectTracks(String path) throws Exception {
    MediaExtractor extractor = new MediaExtractor();
    try {
      setExtractorSource(extractor, path);
      long duration = 0;
      boolean hasAudio = false;
      boolean hasVideo = false;
      for (int index = 0; index < extractor.getTrackCount(); index++) {
        MediaFormat format = extractor.getTrackFormat(index);
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (mime != null && mime.startsWith("audio/")) hasAudio = true;
        if (mime != null && mime.startsWith("video/")) hasVideo = true;
        if (format.containsKey(MediaFormat.KEY_DURATION)) {
          duration = Math.max(duration, format.getLong(MediaFormat.KEY_DURATION));
        }
      }
      return new MediaInfo(hasAudio, hasVideo, duration);
    } finally {
      extractor.release();
    }
  }

  private JSArray decodeFingerprint(String path) throws Exception {
    MediaExtractor extractor = new MediaExtractor();
    MediaCodec codec = null;
    try {
      setExtractorSource(extractor, path);
      int audioTrack = -1;
      MediaFormat audioFormat = null;
      for (int index = 0; index < extractor.getTrackCount(); index++) {
        MediaFormat format = extractor.getTrackFormat(index);
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (mime != null && mime.startsWith("audio/")) {
          audioTrack = index;
          audioFormat = format;
          break;
        }
      }
      if (audioTrack < 0 || audioFormat == null) {
        throw new IllegalArgumentException("所选音视频没有可识别的音轨");
      }
      extractor.selectTrack(audioTrack);
      String mime = audioFormat.getString(MediaFormat.KEY_MIME);
      audioFormat.setInteger(
        MediaFormat.KEY_PCM_ENCODING,
        AudioFormat.ENCODING_PCM_16BIT
      );
      codec = MediaCodec.createDecoderByType(mime);
      codec.configure(audioFormat, null, null, 0);
      codec.start();
      int sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
      int channels = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
      int pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;
      EnvelopeAccumulator accumulator = new EnvelopeAccumulator(sampleRate);
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      boolean inputDone = false;
      boolean outputDone = false;
      while (!outputDone) {
        if (!inputDone) {
          int inputIndex = codec.dequeueInputBuffer(10_000);
          if (inputIndex >= 0) {
            ByteBuffer input = codec.getInputBuffer(inputIndex);
            if (input == null) continue;
            input.clear();
            int size = extractor.readSampleData(input, 0);
            if (size < 0) {
              codec.queueInputBuffer(
                inputIndex,
                0,
                0,
                0,
                MediaCodec.BUFFER_FLAG_END_OF_STREAM
              );
              inputDone = true;
            } else {
              codec.queueInputBuffer(
                inputIndex,
                0,
                size,
                extractor.getSampleTime(),
                0
              );
              extractor.advance();
            }
          }
        }
        int outputIndex = codec.dequeueOutputBuffer(info, 10_000);
        if (outputIndex >= 0) {
          ByteBuffer output = codec.getOutputBuffer(outputIndex);
          if (output != null && info.size > 0) {
            ByteBuffer slice = output.duplicate().order(ByteOrder.LITTLE_ENDIAN);
            slice.position(info.offset);
            slice.limit(info.offset + info.size);
            ByteBuffer data = slice.slice().order(ByteOrder.LITTLE_ENDIAN);
            if (pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT) {
              appendFloatFrames(data.asFloatBuffer(), channels, accumulator);
            } else {
              appendShortFrames(data.asShortBuffer(), channels, accumulator);
            }
          }
          outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
          codec.releaseOutputBuffer(outputIndex, false);
        } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          MediaFormat outputFormat = codec.getOutputFormat();
          sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
          channels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
          if (outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
            pcmEncoding = outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING);
          }
          accumulator.setSampleRate(sampleRate);
        }
      }
      accumulator.finish();
      return accumulator.checkpoints();
    } finally {
      if (codec != null) {
        try {
          codec.stop();
        } catch (Exception ignored) {}
        try {
          codec.release();
        } catch (Exception ignored) {}
      }
      extractor.release();
    }
  }

  private JSArray decodeSparseFingerprint(String path, long indexedDurationUs)
    throws Exception {
    long durationUs = audioTrackDurationUs(path, indexedDurationUs);
    if (durationUs <= 0) {
      throw new IllegalArgumentException("无法读取所选音视频的时长");
    }
    JSArray points = new JSArray();
    for (double ratio : SPARSE_FINGERPRINT_RATIOS) {
      long center = Math.round(durationUs * ratio);
      long start = Math.max(
        0,
        Math.min(
          Math.max(0, durationUs - SPARSE_FINGERPRINT_WINDOW_US),
          center - (SPARSE_FINGERPRINT_WINDOW_US / 2)
        )
      );
      long end = Math.min(durationUs, start + SPARSE_FINGERPRINT_WINDOW_US);
      JSArray window = decodeFingerprintWindow(path, start, end);
      if (window.length() == 0) {
        throw new IllegalArgumentException("无法读取所选音视频的音轨采样");
      }
      points.put(window);
    }
    return points;
  }

  private long audioTrackDurationUs(String path, long fallback) throws Exception {
    MediaExtractor extractor = new MediaExtractor();
    try {
      setExtractorSource(extractor, path);
      for (int index = 0; index < extractor.getTrackCount(); index++) {
        MediaFormat format = extractor.getTrackFormat(index);
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (
          mime != null &&
          mime.startsWith("audio/") &&
          format.containsKey(MediaFormat.KEY_DURATION)
        ) {
          long duration = format.getLong(MediaFormat.KEY_DURATION);
          if (duration > 0) return duration;
        }
      }
      return fallback;
    } finally {
      extractor.release();
    }
  }

  private JSArray decodeFingerprintWindow(
    String path,
    long startUs,
    long endUs
  ) throws Exception {
    MediaExtractor extractor = new MediaExtractor();
    MediaCodec codec = null;
    try {
      setExtractorSource(extractor, path);
      int audioTrack = -1;
      MediaFormat audioFormat = null;
      for (int index = 0; index < extractor.getTrackCount(); index++) {
        MediaFormat format = extractor.getTrackFormat(index);
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (mime != null && mime.startsWith("audio/")) {
          audioTrack = index;
          audioFormat = format;
          break;
        }
      }
      if (audioTrack < 0 || audioFormat == null) {
        throw new IllegalArgumentException("所选音视频没有可识别的音轨");
      }
      extractor.selectTrack(audioTrack);
      extractor.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
      String mime = audioFormat.getString(MediaFormat.KEY_MIME);
      audioFormat.setInteger(
        MediaFormat.KEY_PCM_ENCODING,
        AudioFormat.ENCODING_PCM_16BIT
      );
      codec = MediaCodec.createDecoderByType(mime);
      codec.configure(audioFormat, null, null, 0);
      codec.start();
      int sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
      int channels = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
      int pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;
      EnvelopeAccumulator accumulator = new EnvelopeAccumulator(sampleRate);
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      boolean inputDone = false;
      boolean outputDone = false;
      while (!outputDone) {
        if (!inputDone) {
          int inputIndex = codec.dequeueInputBuffer(10_000);
          if (inputIndex >= 0) {
            ByteBuffer input = codec.getInputBuffer(inputIndex);
            if (input == null) continue;
            input.clear();
            long sampleTime = extractor.getSampleTime();
            // Stop feeding input once the window end is reached.
            if (sampleTime < 0 || sampleTime >= endUs) {
              codec.queueInputBuffer(
                inputIndex,
                0,
                0,
                Math.max(0, sampleTime),
                MediaCodec.BUFFER_FLAG_END_OF_STREAM
              );
              inputDone = true;
            } else {
              int size = extractor.readSampleData(input, 0);
              if (size < 0) {
                codec.queueInputBuffer(
                  inputIndex,
                  0,
                  0,
                  0,
                  MediaCodec.BUFFER_FLAG_END_OF_STREAM
                );
                inputDone = true;
              } else {
                codec.queueInputBuffer(
                  inputIndex,
                  0,
                  size,
                  sampleTime,
                  0
                );
                extractor.advance();
              }
            }
          }
        }
        int outputIndex = codec.dequeueOutputBuffer(info, 10_000);
        if (outputIndex >= 0) {
          ByteBuffer output = codec.getOutputBuffer(outputIndex);
          if (
            output != null &&
            info.size > 0 &&
            info.presentationTimeUs >= startUs &&
            info.presentationTimeUs < endUs
          ) {
            ByteBuffer slice = output.duplicate().order(ByteOrder.LITTLE_ENDIAN);
            slice.position(info.offset);
            slice.limit(info.offset + info.size);
            ByteBuffer data = slice.slice().order(ByteOrder.LITTLE_ENDIAN);
            if (pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT) {
              appendFloatFrames(data.asFloatBuffer(), channels, accumulator);
            } else {
              appendShortFrames(data.asShortBuffer(), channels, accumulator);
            }
          }
          outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
          codec.releaseOutputBuffer(outputIndex, false);
        } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          MediaFormat outputFormat = codec.getOutputFormat();
          sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
          channels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
          if (outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
            pcmEncoding = outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING);
          }
          accumulator.setSampleRate(sampleRate);
        }
      }
      accumulator.finish();
      return accumulator.checkpointVector();
    } finally {
      if (codec != null) {
        try {
          codec.stop();
        } catch (Exception ignored) {}
        try {
          codec.release();
        } catch (Exception ignored) {}
      }
      extractor.release();
    }
  }

  private void appendShortFrames(ShortBuffer data, int channels, EnvelopeAccumulator accumulator) {
    int frames = data.remaining() / Math.max(1, channels);
    for (int frame = 0; frame < frames; frame++) {
      float sum = 0;
      for (int channel = 0; channel < channels; channel++) {
        sum += data.get(frame * channels + channel) / 32768f;
      }
      accumulator.add(sum / Math.max(1, channels));
    }
  }

  private void appendFloatFrames(FloatBuffer data, int channels, EnvelopeAccumulator accumulator) {
    int frames = data.remaining() / Math.max(1, channels);
    for (int frame = 0; frame < frames; frame++) {
      float sum = 0;
      for (int channel = 0; channel < channels; channel++) {
        sum += data.get(frame * channels + channel);
      }
      accumulator.add(sum / Math.max(1, channels));
    }
  }

  private static class EnvelopeFrame {
    final double db;
    final double zeroCrossingRate;

    EnvelopeFrame(double db, double zeroCrossingRate) {
      this.db = db;
      this.zeroCrossingRate = zeroCrossingRate;
    }
  }

  // Collects 50 ms frames of loudness and zero-crossing rate.
  private static class EnvelopeAccumulator {
    private final List<EnvelopeFrame> frames = new ArrayList<>();
    private int windowSamples;
    private int count = 0;
    private double sumSquares = 0;
    private int crossings = 0;
    private float previous = 0;
    private boolean hasPrevious = false;

    EnvelopeAccumulator(int sampleRate) {
      setSampleRate(sampleRate);
    }

    void setSampleRate(int sampleRate) {
      windowSamples = Math.max(1, sampleRate / 20);
    }

    void add(float sample) {
      sumSquares += sample * sample;
      if (hasPrevious && (sample >= 0) != (previous >= 0)) crossings++;
      previous = sample;
      hasPrevious = true;
      count++;
      if (count >= windowSamples) flush();
    }

    void finish() {
      if (count > 0) flush();
    }

    private void flush() {
      double rms = Math.sqrt(sumSquares / Math.max(1, count));
      double db = 20.0 * Math.log10(rms + 0.0000001);
      double zcr = Math.min(1.0, crossings / 200.0);
      frames.add(new EnvelopeFrame(db, zcr));
      count = 0;
      sumSquares = 0;
      crossings = 0;
    }

    JSArray checkpoints() {
      JSArray result = new JSArray();
      if (frames.isEmpty()) return result;
      double[] positions = new double[] { 0.05, 0.2, 0.35, 0.5, 0.65, 0.8, 0.95 };
      int width = Math.min(40, frames.size());
      for (double position : positions) {
        int center = (int) Math.round((frames.size() - 1) * position);
        int start = Math.max(0, Math.min(frames.size() - width, center - width / 2));
        result.put(vector(start, width));
      }
      return result;
    }

    JSArray checkpointVector() {
      if (frames.isEmpty()) return new JSArray();
      return vector(0, frames.size());
    }

    // Encodes 8 buckets as (relative dB, zero-crossing rate) pairs.
    private JSArray vector(int start, int length) {
      double[] db = new double[8];
      double[] zcr = new double[8];
      for (int bucket = 0; bucket < db.length; bucket++) {
        int bucketStart = start + bucket * length / db.length;
        int bucketEnd = Math.max(
          bucketStart + 1,
          Math.min(start + length, start + ((bucket + 1) * length) / db.length)
        );
        for (int index = bucketStart; index < bucketEnd; index++) {
          db[bucket] += frames.get(index).db;
          zcr[bucket] += frames.get(index).zeroCrossingRate;
        }
        int used = Math.max(1, bucketEnd - bucketStart);
        db[bucket] /= used;
        zcr[bucket] /= used;
      }
      double mean = 0;
      for (double value : db) mean += value;
      mean /= db.length;
      JSArray encoded = new JSArray();
      for (int index = 0; index < db.length; index++) {
        encoded.put(
          clamp((int) Math.round((db[index] - mean) * 6))
        );
        encoded.put(clamp((int) Math.round(zcr[index] * 127)));
      }
      return encoded;
    }

    private int clamp(int value) {
      return Math.max(-127, Math.min(127, value));
    }
  }

  private void setExtractorSource(MediaExtractor extractor, String path) throws Exception {
    if (path.startsWith("content://")) {
      extractor.setDataSource(getContext(), Uri.parse(path), null);
      return;
    }
    File file = fileForPath(path);
    if (file == null) throw new IllegalArgumentException("Unsupported media path");
    extractor.setDataSource(file.getAbsolutePath());
  }

  private InputStream openSource(String path) throws Exception {
    if (path.startsWith("content://")) {
      InputStream stream = getContext().getContentResolver().openInputStream(Uri.parse(path));
      if (stream == null) throw new IllegalArgumentException("Unable to open selected media");
      return stream;
    }
    File file = fileForPath(path);
    if (file == null || !file.exists()) {
      throw new IllegalArgumentException("Selected media is missing");
    }
    return new FileInputStream(file);
  }

  private File fileForPath(String path) {
    try {
      if (path.startsWith("file://")) return new File(Uri.parse(path).getPath());
      if (path.startsWith("content://")) return null;
      return new File(path);
    } catch (Exception ignored) {
      return null;
    }
  }

  private long sourceSize(String path) throws Exception {
    if (path.startsWith("content://")) {
      try (AssetFileDescriptor descriptor = getContext().getContentResolver().openAssetFileDescriptor(Uri.parse(path), "r")) {
        return descriptor == null ? 0 : Math.max(0, descriptor.getLength());
      }
    }
    File file = fileForPath(path);
    return file == null ? 0 : file.length();
  }

  private String sha256(String path) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new BufferedInputStream(openSource(path))) {
      byte[] buffer = new byte[1024 * 1024];
      int read;
      while ((read = input.read(buffer)) >= 0) {
        if (read > 0) digest.update(buffer, 0, read);
      }
    }
    StringBuilder builder = new StringBuilder(64);
    for (byte value : digest.digest()) builder.append(String.format(Locale.US, "%02x", value));
    return builder.toString();
  }

  private void copySource(String path, File target) throws Exception {
    try (
      InputStream input = new BufferedInputStream(openSource(path));
      BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(target))
    ) {
      byte[] buffer = new byte[1024 * 1024];
      int read;
      while ((read = input.read(buffer)) >= 0) if (read > 0) output.write(buffer, 0, read);
    }
  }

  private void copyFile(File source, File target) throws Exception {
    try (
      InputStream input = new BufferedInputStream(new FileInputStream(source));
      BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(target))
    ) {
      byte[] buffer = new byte[1024 * 1024];
      int read;
      while ((read = input.read(buffer)) >= 0) if (read > 0) output.write(buffer, 0, read);
    }
  }

  private String containerMimeType(String path, boolean hasVideo) {
    if (path.startsWith("content://")) {
      String type = getContext().getContentResolver().getType(Uri.parse(path));
      if (type != null && !type.isEmpty()) return type;
    }
    String clean = path.split("[?#]", 2)[0];
    int dot = clean.lastIndexOf('.');
    if (dot >= 0) {
      String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
        clean.substring(dot + 1).toLowerCase(Locale.US)
      );
      if (mime != null) return mime;
    }
    return hasVideo ? "video/mp4" : "audio/mpeg";
  }

  private boolean isValidResourceId(String value) {
    return value != null && RESOURCE_ID_PATTERN.matcher(value).matches();
  }

  private String safeExtension(String name) {
    String value = name == null ? "" : name;
    int dot = value.lastIndexOf('.');
    if (dot < 0 || dot == value.length() - 1) return ".media";
    String extension = value.substring(dot).toLowerCase(Locale.US);
    return extension.matches("^\\.[a-z0-9]{1,10}$") ? extension : ".media";
  }

  private File resourceDirectory(String resourceId) {
    return new File(new File(getContext().getFilesDir(), MEDIA_DIRECTORY), resourceId);
  }

  private File audiobookCoverDirectory() {
    return new File(getContext().getCacheDir(), AUDIOBOOK_COVER_DIRECTORY);
  }

  private void ensureDirectory(File directory) {
    if (directory.exists()) return;
    if (!directory.mkdirs()) throw new IllegalStateException("Unable to create local media directory");
  }

  private File findStoredFile(String resourceId) {
    File directory = resourceDirectory(resourceId);
    File[] files = directory.listFiles(file -> file.isFile() && !file.getName().startsWith("."));
    return files == null || files.length == 0 ? null : files[0];
  }

  private void deleteRecursively(File target) {
    if (target == null || !target.exists()) return;
    File[] children = target.listFiles();
    if (children != null) {
      for (File child : children) deleteRecursively(child);
    }
    if (!target.delete()) throw new IllegalStateException("Unable to delete local media");
  }

  private static class MediaInfo {
    final boolean hasAudio;
    final boolean hasVideo;
    final long durationUs;

    MediaInfo(boolean hasAudio, boolean hasVideo, long durationUs) {
      this.hasAudio = hasAudio;
      this.hasVideo = hasVideo;
      this.durationUs = durationUs;
    }
  }
}
