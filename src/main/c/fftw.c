/*
 * JNI library "fftw" behind mrui.utils.Fft: one-dimensional complex transforms over FFTW3.
 * Direct: unnormalised forward transform with the two halves swapped, out[k] = X[(k+n/2)%n],
 * so index k lies at the frequency (-0.5+k/n)/dt. Reverse: unnormalised backward transform with
 * no shift (Fft.range has already swapped back and divided by n).
 * Measure and Estim only choose the planner flag.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <fftw3.h>

/* FFTW's planner is not thread-safe; execution of a plan is. */
static pthread_mutex_t planLock = PTHREAD_MUTEX_INITIALIZER;

static jobjectArray transform(JNIEnv *env, jobjectArray invec, int sign, unsigned flags, int shift)
{
    jarray re = (*env)->GetObjectArrayElement(env, invec, 0);
    jarray im = (*env)->GetObjectArrayElement(env, invec, 1);
    int n = (*env)->GetArrayLength(env, re);
    fftw_complex *in = fftw_malloc(sizeof(fftw_complex) * (n > 0 ? n : 1));
    fftw_complex *out = fftw_malloc(sizeof(fftw_complex) * (n > 0 ? n : 1));
    double *r = (*env)->GetDoubleArrayElements(env, re, NULL);
    double *i = (*env)->GetDoubleArrayElements(env, im, NULL);
    int k;

    pthread_mutex_lock(&planLock);
    /* planning with MEASURE overwrites the arrays: plan first, fill after */
    fftw_plan plan = fftw_plan_dft_1d(n, in, out, sign, flags);
    pthread_mutex_unlock(&planLock);
    for (k = 0; k < n; k++) {
        in[k][0] = r[k];
        in[k][1] = i[k];
    }
    (*env)->ReleaseDoubleArrayElements(env, re, r, JNI_ABORT);
    (*env)->ReleaseDoubleArrayElements(env, im, i, JNI_ABORT);
    if (plan) /* FFTW gives no plan for n = 0: the empty transform is two empty rows */
        fftw_execute(plan);

    jclass rowClass = (*env)->FindClass(env, "[D");
    jobjectArray result = (*env)->NewObjectArray(env, 2, rowClass, NULL);
    jdoubleArray outRe = (*env)->NewDoubleArray(env, n);
    jdoubleArray outIm = (*env)->NewDoubleArray(env, n);
    double *pr = (*env)->GetDoubleArrayElements(env, outRe, NULL);
    double *pi = (*env)->GetDoubleArrayElements(env, outIm, NULL);
    for (k = 0; k < n; k++) {
        int src = shift ? (k + n / 2) % n : k;
        pr[k] = out[src][0];
        pi[k] = out[src][1];
    }
    (*env)->ReleaseDoubleArrayElements(env, outRe, pr, 0);
    (*env)->ReleaseDoubleArrayElements(env, outIm, pi, 0);
    (*env)->SetObjectArrayElement(env, result, 0, outRe);
    (*env)->SetObjectArrayElement(env, result, 1, outIm);

    pthread_mutex_lock(&planLock);
    if (plan)
        fftw_destroy_plan(plan);
    pthread_mutex_unlock(&planLock);
    fftw_free(in);
    fftw_free(out);
    return result;
}

JNIEXPORT jobjectArray JNICALL Java_mrui_utils_Fft_n_1Direct_11D_1Measure_1fft(JNIEnv *env, jobject self, jobjectArray invec)
{
    return transform(env, invec, FFTW_FORWARD, FFTW_MEASURE, 1);
}

JNIEXPORT jobjectArray JNICALL Java_mrui_utils_Fft_n_1Direct_11D_1Estim_1fft(JNIEnv *env, jobject self, jobjectArray invec)
{
    return transform(env, invec, FFTW_FORWARD, FFTW_ESTIMATE, 1);
}

JNIEXPORT jobjectArray JNICALL Java_mrui_utils_Fft_n_1Reverse_11D_1Measure_1fft(JNIEnv *env, jobject self, jobjectArray invec)
{
    return transform(env, invec, FFTW_BACKWARD, FFTW_MEASURE, 0);
}

JNIEXPORT jobjectArray JNICALL Java_mrui_utils_Fft_n_1Reverse_11D_1Estim_1fft(JNIEnv *env, jobject self, jobjectArray invec)
{
    return transform(env, invec, FFTW_BACKWARD, FFTW_ESTIMATE, 0);
}
