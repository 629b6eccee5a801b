/*
 * Stand-in for libopus_processor_jni, the JNI side of the recorder's codec library: the five
 * native methods of cn.melmevio.leadeepAI.OpusProcessorHandler over libopus_processor.
 */
#include <jni.h>
#include <stdint.h>

#include "opus_processor.h"

JNIEXPORT jlong JNICALL Java_cn_melmevio_leadeepAI_OpusProcessorHandler_nativeCreate(
        JNIEnv *env, jobject self, jint sample_rate, jint channels, jint bits_per_sample) {
    return (jlong) (intptr_t) opus_processor_create(sample_rate, channels, bits_per_sample, 0);
}

JNIEXPORT jlong JNICALL Java_cn_melmevio_leadeepAI_OpusProcessorHandler_nativeCreateSec(
        JNIEnv *env, jobject self, jint sample_rate, jint channels, jint bits_per_sample) {
    return (jlong) (intptr_t) opus_processor_create(sample_rate, channels, bits_per_sample, 1);
}

JNIEXPORT jint JNICALL Java_cn_melmevio_leadeepAI_OpusProcessorHandler_nativeGenerateFile(
        JNIEnv *env, jobject self, jlong handle, jstring input_path) {
    if (input_path == NULL) {
        return 1;
    }
    const char *path = (*env)->GetStringUTFChars(env, input_path, NULL);
    if (path == NULL) {
        return 1;
    }
    int code = opus_processor_generate((opus_processor *) (intptr_t) handle, path);
    (*env)->ReleaseStringUTFChars(env, input_path, path);
    return code;
}

JNIEXPORT void JNICALL Java_cn_melmevio_leadeepAI_OpusProcessorHandler_nativeCancelGenerate(
        JNIEnv *env, jobject self, jlong handle) {
    opus_processor_cancel((opus_processor *) (intptr_t) handle);
}

JNIEXPORT void JNICALL Java_cn_melmevio_leadeepAI_OpusProcessorHandler_nativeDestroy(
        JNIEnv *env, jobject self, jlong handle) {
    opus_processor_destroy((opus_processor *) (intptr_t) handle);
}
