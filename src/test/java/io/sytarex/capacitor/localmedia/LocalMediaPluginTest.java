/*
 * Tests the local media plugin's audiobook inspection, media analysis and stored-media handling
 * through the bridge harness, which setUp starts fresh for each test. Inputs are built here:
 * ID3v2.3 tags with chapter frames for an MP3, nested MP4 atoms with a chpl chapter list and a
 * narrator tag for an M4B, and generated 16-bit WAVs. Metadata fields come from Robolectric's
 * retriever shadow keyed by absolute path, and the Pictures shadow supplies cover art the same
 * way. The byte helpers build every structure by concatenation, writing sizes big-endian as
 * ByteBuffer does.
 */
package io.sytarex.capacitor.localmedia;

import static io.sytarex.words.BridgeHarness.data;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import io.sytarex.words.BridgeHarness;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Installs Pictures in place of the default retriever shadow so getEmbeddedPicture can return
 * registered covers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalMediaPluginTest.Pictures.class)
public class LocalMediaPluginTest {
  private BridgeHarness app;

  @Before
  public void setUp() {
    app = BridgeHarness.start();
  }

  @Test
  public void inspectsAudiobookMetadataChaptersNarratorAndCover() throws Exception {
    // A short byte array the plugin must recognise as image/jpeg and copy byte-for-byte.
    byte[] jpeg = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
    // Chapters are listed out of order, and c1 ends at 60000, past the 50000 duration set below.
    File mp3 = write("book.mp3", id3(chap("c1", 20000, 60000, "Body"), chap("c0", 0, 20000, "Intro")));
    meta(mp3, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
    // The surrounding spaces must be trimmed from the reported title.
    meta(mp3, MediaMetadataRetriever.METADATA_KEY_TITLE, " Book ");
    meta(mp3, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Author");
    meta(mp3, MediaMetadataRetriever.METADATA_KEY_DURATION, "50000");
    Pictures.PICTURES.put(mp3.getAbsolutePath(), jpeg);

    JSONObject book = data(app.call("LocalMedia", "inspectAudiobook", BridgeHarness.json("path", mp3.getPath())));
    assertEquals("Book", book.getString("title"));
    assertEquals("Author", book.getString("artist"));
    assertEquals(50000, book.getLong("durationMs"));
    // Sorted by start; the end is capped at the duration.
    assertChapters(book, "Intro", 0, 20000, "Body", 20000, 50000);
    JSONObject cover = book.getJSONObject("cover");
    assertEquals("image/jpeg", cover.getString("mimeType"));
    // The cover path is a file URI; its path part locates the saved copy.
    File saved = new File(Uri.parse(cover.getString("path")).getPath());
    assertArrayEquals(jpeg, Files.readAllBytes(saved.toPath()));

    // The book file itself is not a temporary cover, so deletion is refused and the file survives.
    JSONObject outside = app.call("LocalMedia", "deleteTemporaryAudiobookCover",
        BridgeHarness.json("path", Uri.fromFile(mp3).toString()));
    assertEquals("AUDIOBOOK_COVER_DELETE_FAILED", outside.getJSONObject("error").getString("code"));
    assertTrue(mp3.exists());
    data(app.call("LocalMedia", "deleteTemporaryAudiobookCover", BridgeHarness.json("path", cover.getString("path"))));
    assertFalse(saved.exists());

    // Nero chapters count in 100 ns units and end at the next start; the narrator is an iTunes tag.
    File m4b = write("book.m4b", atom("moov", atom("udta",
        atom("chpl", new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 2}, nero(0, "One"), nero(30_000L * 10_000, "Two")),
        atom("meta", new byte[4], atom("ilst", atom("\u00a9nrt",
            atom("data", new byte[] {0, 0, 0, 1, 0, 0, 0, 0}, "Reader".getBytes(ISO_8859_1))))))));
    meta(m4b, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
    meta(m4b, MediaMetadataRetriever.METADATA_KEY_DURATION, "45000");
    JSONObject nero = data(app.call("LocalMedia", "inspectAudiobook", BridgeHarness.json("path", m4b.getPath())));
    assertEquals("Reader", nero.getString("narrator"));
    // The last chapter ends at the 45000 ms duration.
    assertChapters(nero, "One", 0, 30000, "Two", 30000, 45000);
    // No picture is registered for this path, so the shadow returns null and no cover key appears.
    assertFalse(nero.has("cover"));

    // Sixteen zero bytes with no audio metadata registered make inspection fail.
    File silent = write("silent.mp3", new byte[16]);
    JSONObject noAudio = app.call("LocalMedia", "inspectAudiobook", BridgeHarness.json("path", silent.getPath()));
    assertEquals("AUDIOBOOK_INSPECT_FAILED", noAudio.getJSONObject("error").getString("code"));
  }

  @Test
  public void analyzesHashAndFullAndSparseFingerprints() throws Exception {
    // 16000 samples at 8000 Hz is 2 s, matching durationMs 2000.
    byte[] bytes = wav(8000, 16000);
    File file = write("clip.wav", bytes);
    String sha = hex(MessageDigest.getInstance("SHA-256").digest(bytes));

    JSONObject full = data(app.call("LocalMedia", "analyzeMedia", BridgeHarness.json("path", file.getPath())));
    assertEquals(sha, full.getString("exactSha256"));
    assertEquals(bytes.length, full.getLong("sizeBytes"));
    assertEquals(2000, full.getLong("durationMs"));
    JSONObject print = full.getJSONObject("audioFingerprint");
    assertEquals("wt-audio-envelope-v1", print.getString("algorithm"));
    JSONArray checkpoints = print.getJSONArray("checkpoints");
    assertEquals(7, checkpoints.length());
    JSONArray first = checkpoints.getJSONArray(0);
    assertEquals(16, first.length());
    // Quiet first half, loud second half, a 400 Hz tone: 40 zero crossings per 50 ms frame.
    assertTrue(first.toString(), first.getInt(0) < -90 && first.getInt(14) > 90);
    assertEquals(25, first.getInt(1));

    // Asking for the sparse algorithm changes the checkpoint count from 7 to 12.
    JSONObject sparse = data(app.call("LocalMedia", "analyzeMedia", BridgeHarness.json("path", file.getPath(),
        "expectedFingerprintAlgorithm", "wt-audio-envelope-sparse-v1")));
    JSONObject sparsePrint = sparse.getJSONObject("audioFingerprint");
    assertEquals("wt-audio-envelope-sparse-v1", sparsePrint.getString("algorithm"));
    assertEquals(12, sparsePrint.getJSONArray("checkpoints").length());
    assertEquals(16, sparsePrint.getJSONArray("checkpoints").getJSONArray(11).length());

    JSONObject known = data(app.call("LocalMedia", "analyzeMedia",
        BridgeHarness.json("path", file.getPath(), "expectedExactSha256", sha)));
    // With a matching expected hash the fingerprint is left empty.
    assertEquals(0, known.getJSONObject("audioFingerprint").getJSONArray("checkpoints").length());

    JSONObject missing = app.call("LocalMedia", "analyzeMedia",
        BridgeHarness.json("path", new File(file.getParent(), "gone.wav").getPath()));
    assertEquals("MEDIA_ANALYZE_FAILED", missing.getJSONObject("error").getString("code"));
    // No options at all gives MEDIA_PATH_REQUIRED, distinct from the MEDIA_ANALYZE_FAILED for a
    // missing file.
    JSONObject noPath = app.call("LocalMedia", "analyzeMedia", null);
    assertEquals("MEDIA_PATH_REQUIRED", noPath.getJSONObject("error").getString("code"));
  }

  @Test
  public void importsReplacesFindsAndDeletesStoredMedia() throws Exception {
    // The two sources differ in length, so the replaced copy can be told apart from the first.
    File first = write("first.wav", wav(8000, 4000));
    File second = write("second.wav", wav(8000, 8000));
    data(app.call("LocalMedia", "importMedia",
        BridgeHarness.json("sourcePath", first.getPath(), "resourceId", "res_1", "originalName", "a.wav")));
    JSONObject stored = data(app.call("LocalMedia", "importMedia",
        BridgeHarness.json("sourcePath", second.getPath(), "resourceId", "res_1", "originalName", "b.M4A")));
    // The stored name is original plus the lower-cased extension of originalName: b.M4A becomes
    // original.m4a.
    assertEquals("original.m4a", stored.getString("storedFileName"));
    File file = new File(Uri.parse(stored.getString("filePath")).getPath());
    // Only one file remains in the resource folder, so the copy from a.wav was removed on
    // replacement.
    assertEquals(1, file.getParentFile().list().length);
    assertArrayEquals(Files.readAllBytes(second.toPath()), Files.readAllBytes(file.toPath()));

    JSONObject found = data(app.call("LocalMedia", "getStoredMedia", BridgeHarness.json("resourceId", "res_1")));
    assertEquals(stored.getString("filePath"), found.getString("filePath"));
    assertEquals(second.length(), found.getLong("sizeBytes"));

    data(app.call("LocalMedia", "deleteStoredMedia", BridgeHarness.json("resourceId", "res_1")));
    // Deleting removes the resource's folder itself, not only its file.
    assertFalse(file.getParentFile().exists());
    JSONObject gone = app.call("LocalMedia", "getStoredMedia", BridgeHarness.json("resourceId", "res_1"));
    assertEquals("MEDIA_NOT_FOUND", gone.getJSONObject("error").getString("code"));

    // A resource id that climbs out of the storage folder is refused.
    JSONObject invalid = app.call("LocalMedia", "importMedia",
        BridgeHarness.json("sourcePath", first.getPath(), "resourceId", "../res_1"));
    assertEquals("MEDIA_RESOURCE_ID_INVALID", invalid.getJSONObject("error").getString("code"));
  }

  /**
   * Expected values come as triples of title, startMs and endMs; the times must be int literals
   * for the Integer casts.
   */
  private static void assertChapters(JSONObject book, Object... expected) throws Exception {
    JSONArray chapters = book.getJSONArray("chapters");
    assertEquals(chapters.toString(), expected.length / 3, chapters.length());
    for (int i = 0; i < chapters.length(); i++) {
      JSONObject chapter = chapters.getJSONObject(i);
      assertEquals(expected[i * 3], chapter.getString("title"));
      assertEquals(((Integer) expected[i * 3 + 1]).longValue(), chapter.getLong("startMs"));
      assertEquals(((Integer) expected[i * 3 + 2]).longValue(), chapter.getLong("endMs"));
    }
  }

  private File write(String name, byte[] bytes) throws Exception {
    File file = new File(app.activity.getCacheDir(), name);
    Files.write(file.toPath(), bytes);
    return file;
  }

  private static void meta(File file, int key, String value) {
    ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), key, value);
  }

  /**
   * Two lower-case hex digits per byte, the form exactSha256 is compared in.
   */
  private static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder();
    for (byte b : bytes) out.append(String.format("%02x", b));
    return out.toString();
  }

  private static byte[] concat(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] part : parts) out.write(part, 0, part.length);
    return out.toByteArray();
  }

  private static byte[] atom(String type, byte[]... parts) {
    byte[] body = concat(parts);
    // Size counts the 8-byte header plus the body, followed by the 4-character type.
    return concat(ByteBuffer.allocate(4).putInt(body.length + 8).array(), type.getBytes(ISO_8859_1), body);
  }

  private static byte[] nero(long start, String title) {
    // An 8-byte start, a one-byte title length and the title, so a title must be short enough to
    // fit in a byte.
    return concat(ByteBuffer.allocate(8).putLong(start).array(), new byte[] {(byte) title.length()},
        title.getBytes(ISO_8859_1));
  }

  /** An ID3v2.3 frame: id, plain 32-bit size, flags. */
  private static byte[] frame(String id, byte[]... parts) {
    byte[] body = concat(parts);
    // The 6 bytes hold the 4-byte size and leave the last two zero as the flags.
    return concat(id.getBytes(ISO_8859_1), ByteBuffer.allocate(6).putInt(body.length).array(), body);
  }

  private static byte[] chap(String id, int startMs, int endMs, String title) {
    // The element id is null-terminated; -1 fills both 4-byte offset fields with all ones, and the
    // TIT2 body is a zero byte then the title.
    return frame("CHAP", (id + "\0").getBytes(ISO_8859_1),
        ByteBuffer.allocate(16).putInt(startMs).putInt(endMs).putLong(-1).array(),
        frame("TIT2", new byte[] {0}, title.getBytes(ISO_8859_1)));
  }

  private static byte[] id3(byte[]... frames) {
    byte[] body = concat(frames);
    int n = body.length;
    // The tag size is written syncsafe, 7 bits per byte: 300 becomes 0, 0, 2, 44; four more bytes
    // follow the tag.
    return concat(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f),
        (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)}, body, new byte[] {(byte) 0xff, (byte) 0xfb, 0, 0});
  }

  /** Mono 16-bit PCM WAV: a 400 Hz tone, quiet in the first half and loud in the second. */
  private static byte[] wav(int rate, int samples) {
    // A 20-sample period is 400 Hz at 8000 Hz; amplitude 300 in the first half, 15000 in the
    // second.
    return BridgeHarness.wav(rate, samples,
        i -> (int) Math.round((i < samples / 2 ? 300 : 15000) * Math.sin(2 * Math.PI * i / 20 + 0.3)));
  }

  /** Embedded pictures registered per path, which Robolectric's retriever does not offer. */
  @Implements(MediaMetadataRetriever.class)
  public static class Pictures extends ShadowMediaMetadataRetriever {
    /**
     * Static, so registrations outlive a test; the key must equal the path string the plugin
     * passes to setDataSource.
     */
    static final Map<String, byte[]> PICTURES = new HashMap<>();
    private String path;

    @Implementation
    @Override
    protected void setDataSource(String path) {
      // Kept so getEmbeddedPicture can look the cover up; super still registers the path for the
      // metadata shadow.
      this.path = path;
      super.setDataSource(path);
    }

    @Implementation
    protected byte[] getEmbeddedPicture(int pictureType) {
      // Returns null for any path with no registered picture.
      return PICTURES.get(path);
    }
  }
}
