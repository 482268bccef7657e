/*
 * Decodes the first audio track of a local file, file URI or content URI with MediaCodec,
 * downmixes the PCM to mono floats, and streams them in blocks into a native analyser identified
 * by a handle. The native calls go in a fixed order: create, then append for each block, then
 * finish and count, and destroy in the finally block. The packed result is returned as a JSObject
 * with Base64 data and timing metadata. Cancellation, a 120-second wall-clock deadline, the
 * duration limit and gaps in presentation time all abort the decode by throwing.
 */
package io.sytarex.capacitor.localmedia;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

final class AlignmentExtractor {
  private static native long create();
  private static native boolean append(long handle, float[] samples, int count, int sampleRate);
  private static native byte[] finish(long handle);
  private static native int count(long handle);
  private static native void destroy(long handle);
  static { System.loadLibrary("wt_alignment"); }

  static JSObject read(Context context, String src, BooleanSupplier cancelled) throws Exception {
    // Every later native call uses this handle, and destroy in the finally block frees it whether
    // the decode succeeds or throws.
    MediaExtractor extractor = new MediaExtractor(); MediaCodec codec = null; long handle = create();
    if (handle == 0) throw new IllegalStateException("无法分配音频分析缓冲区");
    try {
      // content URIs go through the Context overload so the content resolver can open them; file
      // URIs are reduced to their path; any other string is passed through as a path or URL.
      if (src.startsWith("content://")) extractor.setDataSource(context, Uri.parse(src), null);
      else extractor.setDataSource(src.startsWith("file://") ? Uri.parse(src).getPath() : src);
      MediaFormat f = null;
      // Selects the first track whose MIME type starts with "audio/" and ignores later ones.
      for (int i = 0; i < extractor.getTrackCount(); i++) { MediaFormat tf = extractor.getTrackFormat(i); String mime = tf.getString(MediaFormat.KEY_MIME); if (mime.startsWith("audio/")) { f = tf; extractor.selectTrack(i); break; } }
      if (f == null) throw new IllegalArgumentException("没有可分析的音轨");
      // KEY_DURATION is in microseconds, so dividing by 1000 gives milliseconds; the limit
      // 5,400,000 ms is 90 minutes.
      long duration = f.getLong(android.media.MediaFormat.KEY_DURATION) / 1000; if (duration <= 0 || duration > 5400000) throw new IllegalArgumentException("音频超出对齐分析范围（最长 90 分钟）");
      // 16-bit PCM is only requested here; the decoder can still report another encoding through
      // INFO_OUTPUT_FORMAT_CHANGED, which is handled below.
      f.setInteger(MediaFormat.KEY_PCM_ENCODING, android.media.AudioFormat.ENCODING_PCM_16BIT); codec = MediaCodec.createDecoderByType(f.getString(MediaFormat.KEY_MIME)); codec.configure(f, null, null, 0); codec.start();
      // Rate and channels start from the track format and are replaced when the decoder reports
      // its output format; expectedPtsUs stays NaN until the first non-empty buffer.
      int rate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE), channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT); MediaCodec.BufferInfo info = new MediaCodec.BufferInfo(); boolean eos = false, input = false; long originMs = -1, deadline = SystemClock.elapsedRealtime() + 120000; int encoding = android.media.AudioFormat.ENCODING_PCM_16BIT; double expectedPtsUs = Double.NaN; float[] mono = new float[4096]; int monoCount = 0;
      while (!eos) {
        // Checked once per loop pass, and each dequeue waits at most 10 ms, so cancellation is
        // noticed soon after it is requested.
        if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted() || SystemClock.elapsedRealtime() > deadline) throw new IllegalStateException("音频对齐已取消或超时");
        // Input is fed until readSampleData returns a negative count; then a single end-of-stream
        // buffer is queued and the input flag stops any further feeding.
        if (!input) { int i = codec.dequeueInputBuffer(10000); if (i >= 0) { ByteBuffer buf = codec.getInputBuffer(i); buf.clear(); int n = extractor.readSampleData(buf, 0); if (n < 0) { codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); input = true; } else { codec.queueInputBuffer(i, 0, n, extractor.getSampleTime(), 0); extractor.advance(); } } }
        int out = codec.dequeueOutputBuffer(info, 10000);
        // Only 16-bit integer and float PCM are accepted, because the downmix below reads just
        // these two sample layouts.
        if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { MediaFormat nf = codec.getOutputFormat(); rate = nf.getInteger(MediaFormat.KEY_SAMPLE_RATE); channels = nf.getInteger(MediaFormat.KEY_CHANNEL_COUNT); encoding = nf.containsKey(MediaFormat.KEY_PCM_ENCODING) ? nf.getInteger(MediaFormat.KEY_PCM_ENCODING) : android.media.AudioFormat.ENCODING_PCM_16BIT; if (encoding != android.media.AudioFormat.ENCODING_PCM_16BIT && encoding != android.media.AudioFormat.ENCODING_PCM_FLOAT) throw new IllegalArgumentException("不支持的 PCM 格式"); }
        else if (out >= 0) {
          // For each non-empty buffer, the next expected timestamp is this buffer's timestamp plus
          // its frame count converted to microseconds. For example, 4096 bytes of 16-bit stereo is
          // 1024 frames, which at 44100 Hz is about 23,220 µs. The following buffer must start
          // within 100 ms of that time. originMs comes from the first non-empty buffer. Integer
          // samples are divided by 32768 so they fall in [-1, 1), and the channels of each frame
          // are averaged. Leftover mono samples are flushed after every buffer.
          ByteBuffer buf = codec.getOutputBuffer(out);
          // Downmix the decoded PCM to mono and feed it to the native analyser in 4096-sample blocks.
          if (buf != null && info.size > 0) { if (!Double.isNaN(expectedPtsUs) && Math.abs(info.presentationTimeUs - expectedPtsUs) > 100000) throw new IllegalArgumentException("不连续音轨暂不支持自动对齐"); if (originMs < 0) originMs = Math.max(0, info.presentationTimeUs / 1000L); ByteBuffer b = buf.duplicate().order(ByteOrder.LITTLE_ENDIAN); b.position(info.offset); b.limit(info.offset + info.size); int bytes = encoding == android.media.AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2, frame = bytes * channels; expectedPtsUs = info.presentationTimeUs + ((info.size / frame) * 1000000.0 / rate); while (b.remaining() >= frame) { float sum = 0; for (int c = 0; c < channels; c++) sum += encoding == android.media.AudioFormat.ENCODING_PCM_FLOAT ? b.getFloat() : b.getShort() / 32768f; mono[monoCount++] = sum / channels; if (monoCount == mono.length) { if (!append(handle, mono, monoCount, rate)) throw new IllegalStateException("音频特征超过分析上限"); monoCount = 0; } } if (monoCount > 0) { if (!append(handle, mono, monoCount, rate)) throw new IllegalStateException("音频特征超过分析上限"); monoCount = 0; } }
          // The end-of-stream flag is read from this last output buffer, which is released only
          // after its data has been copied.
          eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0; codec.releaseOutputBuffer(out, false);
        }
      }
      // count is read after finish, while the handle is still alive. If no audio was produced,
      // originMs is still -1 and is reported as 0.
      byte[] data = finish(handle); if (data == null) throw new IllegalStateException("音频分析失败"); JSObject r = new JSObject(); r.put("algorithm", "wt-spectral-landmarks-v1"); r.put("version", 1); r.put("frameMs", 32); r.put("durationMs", duration); r.put("originMs", Math.max(0, originMs)); r.put("count", count(handle)); r.put("data", Base64.encodeToString(data, Base64.NO_WRAP)); return r;
    } finally { if (codec != null) { try { codec.stop(); } catch (Exception ignored) {} codec.release(); } extractor.release(); destroy(handle); }
  }
}
