/*
 * Stand-in for jalremex_tts, the neural narration engine that LocalTtsRuntime drives. Its voice
 * models are downloaded at run time and no registry serves the engine, so this JNI part synthesises
 * nothing itself: it hands each of the four natives on to the Java class jalremex.TtsEngine
 * (stubs/java), which keeps the stand-in model and the sessions and writes silent clips.
 */
#include <jni.h>

static jclass engine(JNIEnv *env) {
  return (*env)->FindClass(env, "jalremex/TtsEngine");
}

JNIEXPORT jstring JNICALL Java_io_sytarex_capacitor_nativeaudio_LocalTtsRuntime_catalog(JNIEnv *env, jobject self) {
  jclass cls = engine(env);
  if (cls == NULL) return NULL;
  return (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "catalog", "()Ljava/lang/String;"));
}

JNIEXPORT jlong JNICALL Java_io_sytarex_capacitor_nativeaudio_LocalTtsRuntime_create(
    JNIEnv *env, jobject self, jstring modelRoot, jstring cacheRoot) {
  jclass cls = engine(env);
  if (cls == NULL) return 0;
  jmethodID create = (*env)->GetStaticMethodID(env, cls, "create", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)J");
  return (*env)->CallStaticLongMethod(env, cls, create, self, modelRoot, cacheRoot);
}

JNIEXPORT jstring JNICALL Java_io_sytarex_capacitor_nativeaudio_LocalTtsRuntime_execute(
    JNIEnv *env, jobject self, jlong handle, jstring request) {
  jclass cls = engine(env);
  if (cls == NULL) return NULL;
  jmethodID execute = (*env)->GetStaticMethodID(env, cls, "execute", "(JLjava/lang/String;)Ljava/lang/String;");
  return (*env)->CallStaticObjectMethod(env, cls, execute, handle, request);
}

JNIEXPORT void JNICALL Java_io_sytarex_capacitor_nativeaudio_LocalTtsRuntime_destroy(JNIEnv *env, jobject self, jlong handle) {
  jclass cls = engine(env);
  if (cls == NULL) return;
  (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "destroy", "(J)V"), handle);
}
