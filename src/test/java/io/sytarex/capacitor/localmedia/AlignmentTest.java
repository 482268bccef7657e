/*
 * Checks the alignment analysis of the local media plugin on a one-second synthetic WAV whose
 * halves hold different tones. writeTones writes the file, registers its samples as a raw-audio
 * track with Robolectric's extractor and installs a pass-through decoder, so the plugin's decoding
 * yields the samples unchanged. The test reads the base64 result as little-endian binary. Every 32
 * ms frame must hold a landmark, and landmarks outside the frame where the tones meet must lie
 * within 11 Hz of that half's tone. Then a request cancelled by id and one with no path must be
 * refused.
 */
package io.sytarex.capacitor.localmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import io.sytarex.words.BridgeHarness;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlignmentTest {
  private static final int RATE = 44100;

  /** Writes 0.5 s of 440 Hz then 0.5 s of 1000 Hz as a 16-bit mono WAV and registers its track. */
  private static String writeTones() throws Exception {
    // The tone switches at sample 22050, half of RATE, which is 500 ms; amplitude 16000 of a
    // 16-bit range.
    byte[] wav = BridgeHarness.wav(RATE, RATE, i -> (int) (16000 * Math.sin(2 * Math.PI * (i < RATE / 2 ? 440 : 1000) * i / RATE)));
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tones.wav");
    Files.write(file.toPath(), wav);
    MediaFormat format = MediaFormat.createAudioFormat("audio/raw", RATE, 1);
    // The duration is 1,000,000 microseconds, which the result reports as 1000 ms.
    format.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
    ShadowMediaExtractor.addTrack(
        DataSource.toDataSource(file.getPath()), format, Arrays.copyOfRange(wav, 44, wav.length));
    // The decoder passes PCM through, 2048 samples per buffer.
    ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    return file.getPath();
  }

  @Test
  public void analyzeAlignmentGivesEachHalfItsToneAndRejectsCancelledOrMissingRequests() throws Exception {
    String path = writeTones();
    BridgeHarness app = BridgeHarness.start();

    JSONObject reply = app.call("LocalMedia", "analyzeAlignment", BridgeHarness.json("path", path, "requestId", "a"));
    assertTrue(reply.toString(), reply.optBoolean("success"));
    JSONObject r = reply.getJSONObject("data");
    assertEquals("wt-spectral-landmarks-v1", r.getString("algorithm"));
    assertEquals(1, r.getInt("version"));
    assertEquals(32, r.getInt("frameMs"));
    assertEquals(1000, r.getLong("durationMs"));
    assertEquals(0, r.getLong("originMs"));
    int count = r.getInt("count");
    assertTrue(count > 0);

    // Layout: uint32 frames, uint32 count, then count records of uint32 frame, Hz, strength.
    // 44100 samples make 31 whole frames of 32 ms.
    ByteBuffer data = ByteBuffer.wrap(Base64.getDecoder().decode(r.getString("data"))).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals(31, data.getInt());
    assertEquals(count, data.getInt());
    // 8 header bytes plus 12 per record, so the buffer holds nothing beyond the declared records.
    assertEquals(8 + 12 * count, data.capacity());
    // A bin is 44100 / 2048 = 21.5 Hz wide; frame 15 (480-512 ms) holds both tones.
    boolean[] seen = new boolean[31];
    for (int i = 0; i < count; i++) {
      int frame = data.getInt(), hz = data.getInt(), strength = data.getInt();
      // A frame index of 31 or more would throw here, so every record must fall inside the frame
      // count.
      seen[frame] = true;
      assertTrue(strength > 0);
      // 11 Hz is about half the 21.5 Hz bin width, so the reported pitch must be the bin nearest
      // the tone; frame 15 straddles 500 ms and is skipped.
      if (frame != 15) assertTrue(frame + ": " + hz, Math.abs(hz - (frame < 15 ? 440 : 1000)) <= 11);
    }
    // Every frame must have produced at least one landmark.
    for (boolean s : seen) assertTrue(s);

    // Cancelling b before any request with that id succeeds, and the later analysis with id b is
    // then refused.
    assertTrue(app.call("LocalMedia", "cancelAlignment", BridgeHarness.json("requestId", "b")).optBoolean("success"));
    assertFalse(app.call("LocalMedia", "analyzeAlignment", BridgeHarness.json("path", path, "requestId", "b"))
        .optBoolean("success"));
    // With no path the analysis is refused.
    assertFalse(app.call("LocalMedia", "analyzeAlignment", BridgeHarness.json("requestId", "c")).optBoolean("success"));
  }
}
