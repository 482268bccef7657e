/*
 * Stand-in for whisper_jni, the speech-recognition engine that WhisperPlugin wraps. Its model
 * weights are not served by any registry reachable here, so this recognises no words: it checks
 * the model file, reads the 16 kHz mono float PCM that the plugin wrote, reports progress as it
 * reads, and returns one empty segment and one speech range spanning the audio read.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <stdlib.h>
#include <sys/stat.h>

#define SAMPLE_RATE 16000

JNIEXPORT jlong JNICALL Java_com_selremex_WhisperPlugin_nativeInitContext(
    JNIEnv *env, jclass cls, jstring modelPath, jboolean useGpu, jboolean flashAttention, jint gpuDevice,
    jboolean dtwTokenTimestamps, jstring dtwAheadsPreset, jint dtwNTop, jlong dtwMemSize) {
  const char *path = (*env)->GetStringUTFChars(env, modelPath, NULL);
  struct stat info;
  FILE *file = stat(path, &info) == 0 && S_ISREG(info.st_mode) && info.st_size > 0 ? fopen(path, "rb") : NULL;
  (*env)->ReleaseStringUTFChars(env, modelPath, path);
  if (file == NULL) return 0;
  fclose(file);
  long *context = malloc(sizeof(long));
  if (context == NULL) return 0;
  *context = (long) info.st_size;
  return (jlong) (intptr_t) context;
}

JNIEXPORT jstring JNICALL Java_com_selremex_WhisperPlugin_nativeTranscribeFile(
    JNIEnv *env, jclass cls, jlong ctxPtr, jstring pcmPath, jstring language, jstring initialPrompt,
    jboolean translate, jint maxThreads, jboolean tokenTimestamps, jint bestOf, jint beamSize,
    jfloat beamPatience, jboolean noContext, jboolean noTimestamps, jboolean singleSegment,
    jfloat timestampTokenThreshold, jfloat timestampTokenSumThreshold, jint maxSegmentLength,
    jboolean splitOnWord, jint maxTokens, jint audioContext, jboolean tdrzEnable, jstring suppressRegex,
    jboolean carryInitialPrompt, jboolean detectLanguage, jboolean suppressBlank,
    jboolean suppressNonSpeechTokens, jfloat temperature, jfloat maxInitialTimestamp, jfloat lengthPenalty,
    jfloat temperatureIncrement, jfloat entropyThreshold, jfloat logprobThreshold, jfloat noSpeechThreshold,
    jboolean vad, jstring vadModelPath, jfloat vadThreshold, jint vadMinSpeechDurationMs,
    jint vadMinSilenceDurationMs, jfloat vadMaxSpeechDurationS, jint vadSpeechPadMs, jfloat vadSamplesOverlap,
    jint vadMergeGapMs, jint vadMaxSliceDurationMs, jint vadMinSliceDurationMs,
    jboolean vadPromptPreviousSlices, jstring vadMode, jobject progressListener) {
  if (ctxPtr == 0) return NULL;
  const char *path = (*env)->GetStringUTFChars(env, pcmPath, NULL);
  FILE *file = fopen(path, "rb");
  (*env)->ReleaseStringUTFChars(env, pcmPath, path);
  if (file == NULL) return NULL;
  fseek(file, 0, SEEK_END);
  long total = ftell(file) / (long) sizeof(float);
  fseek(file, 0, SEEK_SET);

  jclass listenerClass = (*env)->GetObjectClass(env, progressListener);
  jmethodID onProgress = (*env)->GetMethodID(env, listenerClass, "onProgress", "(I)V");
  float block[SAMPLE_RATE];
  long samples = 0;
  size_t n;
  while ((n = fread(block, sizeof(float), SAMPLE_RATE, file)) > 0) {
    samples += (long) n;
    (*env)->CallVoidMethod(env, progressListener, onProgress, (jint) (total > 0 ? samples * 99 / total : 99));
    if ((*env)->ExceptionCheck(env)) break;
  }
  fclose(file);
  if ((*env)->ExceptionCheck(env)) return NULL;

  long ms = samples * 1000 / SAMPLE_RATE;
  const char *lang = language == NULL ? NULL : (*env)->GetStringUTFChars(env, language, NULL);
  char json[512];
  snprintf(json, sizeof json,
      "{\"result\":\"\",\"language\":\"%s\",\"segments\":[{\"text\":\"\",\"t0\":0,\"t1\":%ld}],"
      "\"speechSegments\":[{\"start\":0,\"end\":%ld}]}",
      lang == NULL ? "" : lang, ms, ms);
  if (lang != NULL) (*env)->ReleaseStringUTFChars(env, language, lang);
  return (*env)->NewStringUTF(env, json);
}

JNIEXPORT void JNICALL Java_com_selremex_WhisperPlugin_nativeFreeContext(JNIEnv *env, jclass cls, jlong ctxPtr) {
  free((void *) (intptr_t) ctxPtr);
}
