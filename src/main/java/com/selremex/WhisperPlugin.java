/*
 * Exposes a Capacitor plugin named Whisper that loads speech models, transcribes audio files and
 * frees models through JNI calls into the whisper_jni library. loadModel creates a native context
 * and stores its pointer in contexts under a small integer id, which JavaScript passes back later.
 * transcribeFile reads its options on the calling thread, then on the worker decodes the source to
 * a temporary 16 kHz mono float PCM file with MediaExtractor and MediaCodec, runs the native
 * transcription on it, shifts timestamps by startMs and resolves with the parsed JSON. Loads,
 * transcriptions and frees share one single-thread executor, so they run one at a time in
 * submission order. The release methods remove ids from contexts at once but free the pointers
 * only on that worker.
 */
package com.selremex;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "Whisper")
public class WhisperPlugin extends Plugin {

    private static final String TAG = "WhisperPlugin";

    // Native JNI bindings
    private static native long nativeInitContext(
            String modelPath,
            boolean useGpu,
            boolean flashAttention,
            int gpuDevice,
            boolean dtwTokenTimestamps,
            String dtwAheadsPreset,
            int dtwNTop,
            long dtwMemSize
    );
    /**
     * Takes a native context pointer and the path of the PCM file that decodeAudioFile wrote, and
     * returns the result as a JSON string; transcribeFile treats null or empty as failure and
     * parses anything else into a JSObject, reading segments, words, speechSegments and
     * silencePoints from it. Progress reaches Java through the listener argument.
     */
    private static native String nativeTranscribeFile(
            long ctxPtr,
            String pcmPath,
            String language,
            String initialPrompt,
            boolean translate,
            int maxThreads,
            boolean tokenTimestamps,
            int bestOf,
            int beamSize,
            float beamPatience,
            boolean noContext,
            boolean noTimestamps,
            boolean singleSegment,
            float timestampTokenThreshold,
            float timestampTokenSumThreshold,
            int maxSegmentLength,
            boolean splitOnWord,
            int maxTokens,
            int audioContext,
            boolean tdrzEnable,
            String suppressRegex,
            boolean carryInitialPrompt,
            boolean detectLanguage,
            boolean suppressBlank,
            boolean suppressNonSpeechTokens,
            float temperature,
            float maxInitialTimestamp,
            float lengthPenalty,
            float temperatureIncrement,
            float entropyThreshold,
            float logprobThreshold,
            float noSpeechThreshold,
            boolean vad,
            String vadModelPath,
            float vadThreshold,
            int vadMinSpeechDurationMs,
            int vadMinSilenceDurationMs,
            float vadMaxSpeechDurationS,
            int vadSpeechPadMs,
            float vadSamplesOverlap,
            int vadMergeGapMs,
            int vadMaxSliceDurationMs,
            int vadMinSliceDurationMs,
            boolean vadPromptPreviousSlices,
            String vadMode,
            ProgressListener progressListener
    );
    /**
     * Frees a pointer from nativeInitContext; both release methods first take the pointer out of
     * contexts so later calls cannot look it up.
     */
    private static native void nativeFreeContext(long ctxPtr);

    /**
     * Callback handed to nativeTranscribeFile; the implementation in transcribeFile clamps the
     * value and turns it into a transcribeProgress event.
     */
    interface ProgressListener {
        void onProgress(int progress);
    }

    static {
        // Loads the JNI library when the class is initialized, before any native method can be
        // called.
        System.loadLibrary("whisper_jni");
    }

    /**
     * Maps the integer ids given to JavaScript onto native context pointers. It is written on the
     * worker thread in loadModel and read or emptied on the calling thread by transcribeFile and
     * the release methods, so it needs a concurrent map.
     */
    private final Map<Integer, Long> contexts = new ConcurrentHashMap<>();
    /**
     * Starts at 1 and only grows, so ids are not reused after release; it is only read and
     * incremented inside loadModel's worker task.
     */
    private int nextContextId = 1;
    /**
     * A single worker thread runs every model load, decode, transcription and free in submission
     * order, so a free queued after a transcription cannot run while that transcription still uses
     * the pointer.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @PluginMethod
    public void loadModel(PluginCall call) {
        // Only presence is checked here; the file check and the slow native load run on the worker
        // so the calling thread is not blocked.
        String modelPath = call.getString("modelPath");
        if (modelPath == null) {
            call.reject("Missing modelPath parameter");
            return;
        }

        executor.execute(() -> {
            // Strip file:// prefix if present
            String nativePath = modelPath;
            if (nativePath.startsWith("file://")) {
                nativePath = nativePath.substring(7);
            }

            File modelFile = new File(nativePath);
            if (!modelFile.exists()) {
                call.reject("Model file not found: " + nativePath);
                return;
            }

            // Boolean.TRUE.equals turns a null Boolean into false instead of failing on unboxing;
            // GPU use defaults to on, the other flags to off.
            boolean useGpu = Boolean.TRUE.equals(call.getBoolean("useGpu", true));
            boolean flashAttention = Boolean.TRUE.equals(call.getBoolean("flashAttention", false));
            int gpuDevice = call.getInt("gpuDevice", 0);
            boolean dtwTokenTimestamps = Boolean.TRUE.equals(call.getBoolean("dtwTokenTimestamps", false));
            String dtwAheadsPreset = call.getString("dtwAheadsPreset", "none");
            int dtwNTop = call.getInt("dtwNTop", -1);
            // Read through getLongOption so a memory size beyond the int range is kept; an absent
            // key gives 0.
            long dtwMemSize = getLongOption(call, "dtwMemSize", 0L);

            long contextPtr = nativeInitContext(
                    nativePath, useGpu, flashAttention, gpuDevice,
                    dtwTokenTimestamps, dtwAheadsPreset, dtwNTop, dtwMemSize
            );

            // A zero pointer is how the native side reports failure; nothing is stored in that
            // case.
            if (contextPtr == 0) {
                call.reject("Failed to initialize whisper model from: " + nativePath);
                return;
            }

            // Runs only on the single worker thread, so two loads cannot receive the same id.
            int contextId = nextContextId++;
            contexts.put(contextId, contextPtr);

            JSObject result = new JSObject();
            result.put("contextId", contextId);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void transcribeFile(PluginCall call) {
        Integer contextId = call.getInt("contextId");
        String filePath = call.getString("filePath");
        if (contextId == null) {
            call.reject("Missing contextId parameter");
            return;
        }
        if (filePath == null) {
            call.reject("Missing filePath parameter");
            return;
        }

        // A negative startMs is clamped to 0 before the comparison below, so startMs -500 with
        // endMs 0 becomes 0 and 0 and is rejected.
        int startMs = Math.max(0, call.getInt("startMs", 0));
        // endMs is optional; null means decoding runs to the end of the file.
        Integer endMs = call.getInt("endMs");
        if (endMs != null && endMs <= startMs) {
            call.reject("endMs must be greater than startMs");
            return;
        }

        // The pointer is captured now; a release queued after this call still frees it only once
        // this transcription's worker task has finished.
        Long contextPtr = contexts.get(contextId);
        if (contextPtr == null) {
            call.reject("Invalid contextId: " + contextId);
            return;
        }

        // Every option is read here, before the worker task, with a default for any absent key;
        // floats and longs go through the helper readers below.
        String language = call.getString("language", "en");
        String initialPrompt = call.getString("initialPrompt", "");
        String requestId = call.getString("requestId", "");
        boolean translate = Boolean.TRUE.equals(call.getBoolean("translate", false));
        // Defaults to one fewer than the core count, held between 4 and 8: 8 cores give 7, 2 cores
        // give 4, 16 cores give 8.
        int maxThreads = call.getInt("maxThreads", Math.min(8, Math.max(4, Runtime.getRuntime().availableProcessors() - 1)));
        boolean tokenTimestamps = Boolean.TRUE.equals(call.getBoolean("tokenTimestamps", false));
        int bestOf = call.getInt("bestOf", -1);
        int beamSize = call.getInt("beamSize", -1);
        float beamPatience = getFloatOption(call, "beamPatience", -1f);
        boolean noContext = Boolean.TRUE.equals(call.getBoolean("noContext", true));
        boolean noTimestamps = Boolean.TRUE.equals(call.getBoolean("noTimestamps", false));
        boolean singleSegment = Boolean.TRUE.equals(call.getBoolean("singleSegment", false));
        float timestampTokenThreshold = getFloatOption(call, "timestampTokenThreshold", 0.01f);
        float timestampTokenSumThreshold = getFloatOption(call, "timestampTokenSumThreshold", 0.01f);
        int maxSegmentLength = call.getInt("maxSegmentLength", 0);
        boolean splitOnWord = Boolean.TRUE.equals(call.getBoolean("splitOnWord", false));
        int maxTokens = call.getInt("maxTokens", 0);
        int audioContext = call.getInt("audioContext", 0);
        boolean tdrzEnable = Boolean.TRUE.equals(call.getBoolean("tdrzEnable", false));
        String suppressRegex = call.getString("suppressRegex", "");
        boolean carryInitialPrompt = Boolean.TRUE.equals(call.getBoolean("carryInitialPrompt", false));
        boolean detectLanguage = Boolean.TRUE.equals(call.getBoolean("detectLanguage", false));
        boolean suppressBlank = Boolean.TRUE.equals(call.getBoolean("suppressBlank", true));
        boolean suppressNonSpeechTokens = Boolean.TRUE.equals(call.getBoolean("suppressNonSpeechTokens", false));
        float temperature = getFloatOption(call, "temperature", 0.0f);
        float maxInitialTimestamp = getFloatOption(call, "maxInitialTimestamp", 0.0f);
        float lengthPenalty = getFloatOption(call, "lengthPenalty", -1f);
        float temperatureIncrement = getFloatOption(call, "temperatureIncrement", 0.2f);
        float entropyThreshold = getFloatOption(call, "entropyThreshold", 2.4f);
        float logprobThreshold = getFloatOption(call, "logprobThreshold", -1f);
        float noSpeechThreshold = getFloatOption(call, "noSpeechThreshold", 0.6f);
        boolean vad = Boolean.TRUE.equals(call.getBoolean("vad", false));
        String vadModelPath = call.getString("vadModelPath", "");
        float vadThreshold = getFloatOption(call, "vadThreshold", 0.5f);
        int vadMinSpeechDurationMs = call.getInt("vadMinSpeechDurationMs", 250);
        int vadMinSilenceDurationMs = call.getInt("vadMinSilenceDurationMs", 100);
        float vadMaxSpeechDurationS = getFloatOption(call, "vadMaxSpeechDurationS", Float.MAX_VALUE);
        int vadSpeechPadMs = call.getInt("vadSpeechPadMs", 1000);
        float vadSamplesOverlap = getFloatOption(call, "vadSamplesOverlap", 0.1f);
        int vadMergeGapMs = call.getInt("vadMergeGapMs", 2000);
        int vadMaxSliceDurationMs = call.getInt("vadMaxSliceDurationMs", 12000);
        int vadMinSliceDurationMs = call.getInt("vadMinSliceDurationMs", 250);
        boolean vadPromptPreviousSlices = Boolean.TRUE.equals(call.getBoolean("vadPromptPreviousSlices", false));
        String vadMode = call.getString("vadMode", "internal");

        executor.execute(() -> {
            try {
                // Each report, whether sent here or through the native call, is clamped to 0..100
                // (130 becomes 100, -5 becomes 0) and sent as a transcribeProgress event with the
                // requestId, so a caller with several pending transcriptions can match events to
                // requests; text is always empty.
                ProgressListener progressListener = progress -> {
                    int clampedProgress = Math.max(0, Math.min(100, progress));
                    JSObject progressEvent = new JSObject();
                    progressEvent.put("progress", clampedProgress);
                    progressEvent.put("text", "");
                    progressEvent.put("requestId", requestId);
                    notifyListeners("transcribeProgress", progressEvent);
                };

                // Emit initial progress 0%
                progressListener.onProgress(0);

                // Decode audio file to raw 16kHz mono float PCM using MediaCodec
                String pcmFilePath = decodeAudioFile(filePath, startMs, endMs);
                // decodeAudioFile returns null for a missing file, a file without an audio track
                // or any decode error, having already removed its own temp files.
                if (pcmFilePath == null) {
                    call.reject("Failed to decode audio file: " + filePath);
                    return;
                }

                Log.d(TAG, "PCM decoded to temp file: " + pcmFilePath);

                // Blocks the worker thread until the native transcription returns; the listener
                // may fire many times meanwhile.
                String result = nativeTranscribeFile(
                        contextPtr,
                        pcmFilePath,
                        language,
                        initialPrompt,
                        translate,
                        maxThreads,
                        tokenTimestamps,
                        bestOf,
                        beamSize,
                        beamPatience,
                        noContext,
                        noTimestamps,
                        singleSegment,
                        timestampTokenThreshold,
                        timestampTokenSumThreshold,
                        maxSegmentLength,
                        splitOnWord,
                        maxTokens,
                        audioContext,
                        tdrzEnable,
                        suppressRegex,
                        carryInitialPrompt,
                        detectLanguage,
                        suppressBlank,
                        suppressNonSpeechTokens,
                        temperature,
                        maxInitialTimestamp,
                        lengthPenalty,
                        temperatureIncrement,
                        entropyThreshold,
                        logprobThreshold,
                        noSpeechThreshold,
                        vad,
                        vadModelPath,
                        vadThreshold,
                        vadMinSpeechDurationMs,
                        vadMinSilenceDurationMs,
                        vadMaxSpeechDurationS,
                        vadSpeechPadMs,
                        vadSamplesOverlap,
                        vadMergeGapMs,
                        vadMaxSliceDurationMs,
                        vadMinSliceDurationMs,
                        vadPromptPreviousSlices,
                        vadMode,
                        progressListener
                );

                // Clean up temp PCM file
                new File(pcmFilePath).delete();

                // Null or empty output counts as failure. On success, timestamps are moved from
                // PCM-relative to file-relative times, the 100% event is sent, and only then does
                // the call resolve.
                if (result != null && !result.isEmpty()) {
                    JSObject resultObj = new JSObject(result);
                    offsetResultTimestamps(resultObj, startMs);
                    progressListener.onProgress(100);
                    call.resolve(resultObj);
                } else {
                    call.reject("Transcription failed");
                }
            } catch (Exception e) {
                // Any exception, including a JSON parse error on the result string, rejects the
                // call with its message.
                Log.e(TAG, "Transcription error", e);
                call.reject("Transcription error: " + e.getMessage());
            }
        });
    }

    @PluginMethod
    public void releaseContext(PluginCall call) {
        Integer contextId = call.getInt("contextId");
        if (contextId == null) {
            call.reject("Missing contextId parameter");
            return;
        }

        // Removing first makes a second release of the same id a no-op. The call resolves whether
        // or not the id existed. The free runs on the worker thread, after any transcription
        // queued before it has finished with the context.
        Long contextPtr = contexts.remove(contextId);
        executor.execute(() -> {
            if (contextPtr != null) {
                nativeFreeContext(contextPtr);
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void releaseAllContexts(PluginCall call) {
        // Copies the pointers before clearing the map, so new calls cannot find these ids while
        // the frees wait behind earlier work on the worker.
        List<Long> contextPtrs = new ArrayList<>(contexts.values());
        contexts.clear();
        executor.execute(() -> {
            for (Long contextPtr : contextPtrs) {
                nativeFreeContext(contextPtr);
            }
            call.resolve();
        });
    }

    /**
     * Resolve file:// prefix and content:// URIs to actual file paths.
     * For content:// URIs, copies the content to a temp file and returns its path.
     * Returns null if the path is null or the file cannot be found/accessed.
     */
    private String resolveFilePath(String filePath) {
        if (filePath == null) {
            return null;
        }
        if (filePath.startsWith("file://")) {
            filePath = filePath.substring(7);
        }

        // A content URI cannot be opened as a path, so its bytes are copied into a cache file;
        // decodeAudioFile deletes that copy when it is done.
        if (filePath.startsWith("content://")) {
            Context context = getContext();
            try {
                Uri contentUri = Uri.parse(filePath);
                InputStream is = context.getContentResolver().openInputStream(contentUri);
                if (is == null) {
                    Log.e(TAG, "Cannot open content URI: " + filePath);
                    return null;
                }

                // deleteOnExit is only a fallback for the copy; decodeAudioFile removes it
                // explicitly.
                File tempFile = File.createTempFile("whisper_audio_", ".tmp", context.getCacheDir());
                tempFile.deleteOnExit();

                // try-with-resources closes both the input and the file even when a read or write
                // throws; 8 KB chunks are copied until read returns -1.
                try (InputStream in = is; FileOutputStream fos = new FileOutputStream(tempFile)) {
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = in.read(buffer)) != -1) {
                        fos.write(buffer, 0, bytesRead);
                    }
                }

                Log.d(TAG, "Content URI copied to: " + tempFile.getAbsolutePath() + " (" + tempFile.length() + " bytes)");
                return tempFile.getAbsolutePath();
            } catch (Exception e) {
                Log.e(TAG, "Failed to resolve content URI: " + filePath, e);
                return null;
            }
        }

        if (!new File(filePath).exists()) {
            Log.e(TAG, "File not found: " + filePath);
            return null;
        }
        return filePath;
    }

    /**
     * Decode any audio format to raw little-endian float PCM (16kHz, mono) using MediaCodec.
     * Returns the path to the decoded PCM file, or null on failure.
     */
    private String decodeAudioFile(String inputPath, long startMs, Integer endMs) {
        // Decided from the raw argument because only a content URI yields a temp copy that this
        // method owns; plain files are never deleted.
        boolean deleteInput = inputPath != null && inputPath.startsWith("content://");
        String resolvedPath = resolveFilePath(inputPath);
        if (resolvedPath == null) return null;

        Log.d(TAG, "Input audio file: " + resolvedPath + ", size: " + new File(resolvedPath).length() + " bytes");

        MediaExtractor extractor = null;
        MediaCodec codec = null;
        File outputFile = null;
        FileOutputStream fos = null;

        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(resolvedPath);

            // Find audio track
            int audioTrackIndex = -1;
            // Takes the first track whose MIME type starts with audio/, skipping video and other
            // tracks.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    audioTrackIndex = i;
                    break;
                }
            }

            if (audioTrackIndex == -1) {
                Log.e(TAG, "No audio track found in: " + resolvedPath);
                return null;
            }

            extractor.selectTrack(audioTrackIndex);
            MediaFormat inputFormat = extractor.getTrackFormat(audioTrackIndex);
            String mimeType = inputFormat.getString(MediaFormat.KEY_MIME);
            // These container values are only starting points; an output-format-changed event from
            // the decoder replaces them.
            int sampleRate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channelCount = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

            // Milliseconds become microseconds, the extractor's unit: startMs 1500 gives
            // 1,500,000. An end below the start is raised to the start, and Long.MAX_VALUE marks
            // an open end.
            long segmentStartUs = Math.max(0, startMs * 1000L);
            long segmentEndUs = endMs != null ? Math.max(segmentStartUs, endMs * 1000L) : Long.MAX_VALUE;
            // Seeking to the previous sync point lands at or before the start so the decoder
            // begins on a clean frame; the extra leading audio is trimmed per buffer below.
            if (segmentStartUs > 0) extractor.seekTo(segmentStartUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            Log.d(TAG, "Audio: " + mimeType + ", " + sampleRate + "Hz, " + channelCount + "ch");

            // Configure decoder
            inputFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            // The decoder is created for the track's MIME type and configured with the input
            // format, which now asks for 16-bit PCM so output buffers can be read as signed
            // shorts.
            codec = MediaCodec.createDecoderByType(mimeType);
            codec.configure(inputFormat, null, null, 0);
            codec.start();

            // Samples go into a cache file through a fixed 64 KB buffer, so memory use does not
            // grow with the length of the recording.
            outputFile = File.createTempFile("whisper_pcm_", ".raw", getContext().getCacheDir());
            fos = new FileOutputStream(outputFile);
            FileChannel fileChannel = fos.getChannel();
            
            // Allocate a 64KB buffer to minimize file I/O syscalls
            java.nio.ByteBuffer writeBuffer = java.nio.ByteBuffer.allocateDirect(65536).order(ByteOrder.LITTLE_ENDIAN);

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            // nextCopyFrame is the fractional source position of the next sample to keep, counted
            // from the start of the next output buffer; it carries the resampling phase across
            // buffers.
            double nextCopyFrame = 0.0;
            boolean reachedSegmentEnd = false;
            // amplitudeSum and sampleCount feed only the closing log line.
            double amplitudeSum = 0;
            long sampleCount = 0;

            int outputSampleRate = sampleRate;
            int outputChannels = channelCount;

            // Feeds input and drains output in turns with 10 ms timeouts, until the decoder
            // signals end of stream or a buffer reaches the segment end.
            while (!outputDone && !reachedSegmentEnd) {
                if (!inputDone) {
                    int inputBufferIndex = codec.dequeueInputBuffer(10000);
                    if (inputBufferIndex >= 0) {
                        java.nio.ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferIndex);
                        int sampleSize = extractor.readSampleData(inputBuffer, 0);
                        long presentationTimeUs = extractor.getSampleTime();

                        // A sample is queued only if one was read and it starts before the segment
                        // end; otherwise an empty buffer flagged end-of-stream tells the decoder
                        // no input follows, so it flushes what it still holds.
                        if (sampleSize >= 0 && presentationTimeUs < segmentEndUs) {
                            codec.queueInputBuffer(inputBufferIndex, 0, sampleSize, presentationTimeUs, 0);
                            extractor.advance();
                        } else {
                            codec.queueInputBuffer(inputBufferIndex, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        }
                    }
                }

                int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
                if (outputBufferIndex >= 0) {
                    // The end-of-stream buffer may still carry samples, so it is processed before
                    // the loop stops.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                    }

                    java.nio.ByteBuffer outputBuffer = codec.getOutputBuffer(outputBufferIndex);
                    if (outputBuffer != null && bufferInfo.size > 0) {
                        // Restricts the view to the valid bytes; the short view then holds
                        // interleaved samples, so frames are shorts divided by channels.
                        outputBuffer.position(bufferInfo.offset);
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                        java.nio.ShortBuffer rawShorts = outputBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                        int outputFrameCount = rawShorts.remaining() / outputChannels;
                        // Source frames per 16 kHz output sample: 48000 Hz gives 3.0, keeping
                        // every third frame; 44100 Hz gives 2.75625. Each output takes the frame
                        // at the truncated position, with no filtering.
                        double sourceFramesPerTargetFrame = outputSampleRate / 16000.0;
                        long frameStartUs = bufferInfo.presentationTimeUs;
                        // Buffer length in microseconds: 1024 frames at 48000 Hz give
                        // round(21333.3) = 21333.
                        long frameDurationUs = outputSampleRate > 0 ? Math.round(outputFrameCount * 1_000_000.0 / outputSampleRate) : 0;
                        int sourceStart = 0;
                        // Skips frames before the segment start in a buffer that begins early,
                        // rounding up: a buffer at 1,000,000 us with the start at 1,020,000 us at
                        // 48000 Hz skips 960 frames. The count is capped at the buffer length.
                        if (frameStartUs < segmentStartUs && outputSampleRate > 0) {
                            sourceStart = (int) Math.min(outputFrameCount,
                                    Math.ceil(outputSampleRate * (segmentStartUs - frameStartUs) / 1_000_000.0));
                        }
                        int sourceEnd = outputFrameCount;
                        // A buffer running past the segment end is cut, rounding down: a buffer at
                        // 1,000,000 us with the end at 1,010,000 us at 48000 Hz keeps 480 frames.
                        if (segmentEndUs != Long.MAX_VALUE && frameStartUs + frameDurationUs > segmentEndUs && outputSampleRate > 0) {
                            sourceEnd = (int) Math.max(0,
                                    Math.min(outputFrameCount,
                                            Math.floor(outputSampleRate * (segmentEndUs - frameStartUs) / 1_000_000.0)));
                        }
                        // Starts at the carried position or the trimmed start, whichever is later.
                        double sourceFrameWithinBuffer = Math.max(nextCopyFrame, sourceStart);
                        for (; sourceFrameWithinBuffer < sourceEnd; sourceFrameWithinBuffer += sourceFramesPerTargetFrame) {
                            int sourceFrame = (int) sourceFrameWithinBuffer;
                            int frameBase = sourceFrame * outputChannels;

                            // Average all channels into a single mono sample
                            int monoValInt = 0;
                            for (int ch = 0; ch < outputChannels; ch++) {
                                monoValInt += rawShorts.get(frameBase + ch);
                            }
                            // Channels are summed in an int, divided with integer truncation, then
                            // scaled to about -1..1: stereo 1000 and 1001 give 2001 / 2 = 1000,
                            // and 1000 / 32768 is about 0.0305.
                            float monoVal = (monoValInt / outputChannels) / 32768.0f;
                            amplitudeSum += Math.abs(monoVal);
                            sampleCount++;

                            // Batch write to memory buffer, flush directly to file when full
                            if (!writeBuffer.hasRemaining()) {
                                // The buffer holds 16384 floats; when full it is written out in a
                                // loop, because one channel write may take fewer bytes than
                                // remain, then cleared for reuse.
                                writeBuffer.flip();
                                while (writeBuffer.hasRemaining()) {
                                    fileChannel.write(writeBuffer);
                                }
                                writeBuffer.clear();
                            }
                            // Little-endian, 4 bytes per sample, so the file is a headerless
                            // stream of 16 kHz mono floats.
                            writeBuffer.putFloat(monoVal);
                        }
                        // Carries the overshoot into the next buffer: with a step of 3.0 over 1024
                        // frames the loop stops at 1026, so the next buffer starts at its frame 2.
                        nextCopyFrame = sourceFrameWithinBuffer - outputFrameCount;
                        // Once a buffer reaches the segment end, decoding stops without waiting
                        // for end of stream.
                        if (segmentEndUs != Long.MAX_VALUE && frameStartUs + frameDurationUs >= segmentEndUs) reachedSegmentEnd = true;
                    }
                    // Each dequeued buffer goes back to the codec, including one with no data.
                    codec.releaseOutputBuffer(outputBufferIndex, false);
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Later buffers are read with the decoder's reported rate and channel count.
                    MediaFormat outputFormat = codec.getOutputFormat();
                    outputSampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    outputChannels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    Log.d(TAG, "Output format changed: " + outputSampleRate + "Hz, " + outputChannels + "ch");
                }
            }

            // Flush any leftover bytes in the write buffer
            if (writeBuffer.position() > 0) {
                // Writes out the last partly filled batch.
                writeBuffer.flip();
                while (writeBuffer.hasRemaining()) {
                    fileChannel.write(writeBuffer);
                }
            }
            
            // Closes and releases in order, then nulls codec and extractor so the finally block
            // does not release them again.
            fileChannel.close();
            fos.close();
            codec.stop();
            codec.release();
            codec = null;
            extractor.release();
            extractor = null;
            // The copied content input is removed here and again in finally, which covers the
            // failure paths.
            if (deleteInput) new File(resolvedPath).delete();

            Log.d(TAG, "Decoded to PCM File Successfully. Output size: " + outputFile.length() + " bytes");
            // Logged only when samples were written, so the average never divides by zero.
            if (sampleCount > 0) {
                Log.d(TAG, "Decoded samples count: " + sampleCount + ", Average absolute amplitude: " + (amplitudeSum / sampleCount));
            }
            return outputFile.getAbsolutePath();

        } catch (Exception e) {
            Log.e(TAG, "Error decoding audio: " + inputPath, e);
            // A partly written PCM file is closed and deleted; closing the stream closes its channel.
            if (fos != null) {
                try { fos.close(); } catch (Exception ignored) {}
            }
            if (outputFile != null) outputFile.delete();
            return null;
        } finally {
            if (codec != null) {
                try { codec.release(); } catch (Exception ignored) {}
            }
            if (extractor != null) {
                try { extractor.release(); } catch (Exception ignored) {}
            }
            if (deleteInput && resolvedPath != null) new File(resolvedPath).delete();
        }
    }

    /**
     * The PCM file begins at startMs, so native timestamps count from there; adding startMs maps
     * them back onto the source file. With startMs 5000, a word at t0 1200 becomes 6200. offsetMs
     * is added unchanged, so these fields are taken as milliseconds, and zero leaves the result
     * untouched.
     */
    private void offsetResultTimestamps(JSObject result, long offsetMs) throws Exception {
        if (offsetMs == 0) {
            return;
        }

        // Each array is optional; a missing array or key is skipped.
        JSONArray segments = result.optJSONArray("segments");
        if (segments != null) {
            for (int i = 0; i < segments.length(); i++) {
                JSONObject segment = segments.getJSONObject(i);
                offsetPair(segment, "t0", "t1", offsetMs);

                JSONArray words = segment.optJSONArray("words");
                if (words == null) {
                    continue;
                }

                for (int j = 0; j < words.length(); j++) {
                    JSONObject word = words.getJSONObject(j);
                    offsetPair(word, "t0", "t1", offsetMs);
                    // tDtw is shifted only when the word has it.
                    if (word.has("tDtw")) {
                        word.put("tDtw", word.getLong("tDtw") + offsetMs);
                    }
                }
            }
        }

        // Range arrays use start and end keys in place of t0 and t1.
        offsetRanges(result.optJSONArray("speechSegments"), offsetMs);
        offsetRanges(result.optJSONArray("silencePoints"), offsetMs);
    }

    /**
     * Each key is shifted only if present and is read as a long, so a fractional value loses its
     * fraction.
     */
    private void offsetPair(JSONObject object, String startKey, String endKey, long offsetMs) throws Exception {
        if (object.has(startKey)) {
            object.put(startKey, object.getLong(startKey) + offsetMs);
        }
        if (object.has(endKey)) {
            object.put(endKey, object.getLong(endKey) + offsetMs);
        }
    }

    private void offsetRanges(JSONArray ranges, long offsetMs) throws Exception {
        if (ranges == null) {
            return;
        }

        for (int i = 0; i < ranges.length(); i++) {
            JSONObject range = ranges.getJSONObject(i);
            offsetPair(range, "start", "end", offsetMs);
        }
    }

    /**
     * Reads from the raw call data; missing data or an absent key gives the default, and optDouble
     * also returns the default for a value JSON cannot read as a number.
     */
    private float getFloatOption(PluginCall call, String key, float defaultValue) {
        JSObject data = call.getData();
        if (data != null && data.has(key)) {
            return (float) data.optDouble(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Works like getFloatOption but for longs, so values beyond the int range are kept.
     */
    private long getLongOption(PluginCall call, String key, long defaultValue) {
        JSObject data = call.getData();
        if (data != null && data.has(key)) {
            return data.optLong(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Growable float array whose elements sit in data[0..size).
     */
    private static class PrimitiveFloatArray {
        float[] data;
        int size;

        PrimitiveFloatArray(int initialCapacity) {
            data = new float[initialCapacity];
            size = 0;
        }

        void add(float val) {
            if (size == data.length) {
                // Grows by half plus one, so even a zero capacity grows: 0 becomes 1, 10 becomes
                // 16.
                float[] newData = new float[(int) (data.length * 1.5) + 1];
                System.arraycopy(data, 0, newData, 0, size);
                data = newData;
            }
            data[size++] = val;
        }

        /**
         * Returns a new array holding exactly size elements.
         */
        float[] toArray() {
            float[] result = new float[size];
            System.arraycopy(data, 0, result, 0, size);
            return result;
        }
    }
}
