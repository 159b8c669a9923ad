/*
 * JNI library "cramerRao" behind mrui.utils.CramerRao: Cramer-Rao lower bounds of a sum of
 * damped complex exponentials, x_n = sum a e^{i phi} e^{(d + i 2 pi f) n}, n = 0..N-1, in sample
 * units (d as passed, negative for a decaying line; f in cycles per sample; phi in radians).
 * The Fisher matrix Re(J^H J)/sigma^2 over the parameters (frequency, phase, amplitude, damping)
 * of each component is inverted with LAPACK (dpotrf/dpotri). Results go back through setFreqE,
 * setPhasE, setAmplE, setDampE (standard deviations) and setCompleteErrors (the (4K)x(4K)
 * covariance, row-major); a singular matrix sets NaN results and throws java/lang/Exception.
 * t0 and dwell are not used: the model counts from the first point passed.
 */
#include <complex.h>
#include <lapacke.h>
#include <jni.h>
#include <float.h>
#include <math.h>
#include <stdlib.h>

static void setArray(JNIEnv *env, jobject obj, const char *name, const double *v, int n)
{
    jdoubleArray arr = (*env)->NewDoubleArray(env, n);
    if (arr == NULL) return;
    (*env)->SetDoubleArrayRegion(env, arr, 0, n, v);
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID mid = (*env)->GetMethodID(env, cls, name, "([D)V");
    if (mid != NULL) (*env)->CallVoidMethod(env, obj, mid, arr);
}

/* Fills cov (p x p, p = 4k) with the inverse Fisher matrix for unit noise; returns 0, or -1 if
 * it is singular. */
static int covariance(int n, int k, const double *ampl, const double *damp,
                      const double *freq, const double *phas, double *cov)
{
    int p = 4 * k, i, j, a, b, t;
    double complex *g = malloc(sizeof(double complex) * p);   /* column coefficients */
    int *pw = malloc(sizeof(int) * p);                         /* column powers of n */
    double *scale = malloc(sizeof(double) * p);
    int res = -1;
    if (!g || !pw || !scale) goto done;

    /* column (i, q) of J is g * n^pw * e_i(n), e_i(n) = e^{(d + i 2 pi f) n} */
    for (i = 0; i < k; i++) {
        double complex u = ampl[i] * cexp(I * phas[i]);
        g[4 * i] = I * 2 * M_PI * u;  pw[4 * i] = 1;          /* frequency */
        g[4 * i + 1] = I * u;          pw[4 * i + 1] = 0;      /* phase */
        g[4 * i + 2] = cexp(I * phas[i]); pw[4 * i + 2] = 0;   /* amplitude */
        g[4 * i + 3] = u;              pw[4 * i + 3] = 1;      /* damping */
    }
    for (i = 0; i < k; i++)
        for (j = i; j < k; j++) {
            /* S_m = sum_n n^m conj(e_i(n)) e_j(n), m = 0..2 */
            double complex w = cexp(damp[i] + damp[j] + I * 2 * M_PI * (freq[j] - freq[i]));
            double complex e = 1, s[3] = {0, 0, 0};
            for (t = 0; t < n; t++) {
                s[0] += e; s[1] += t * e; s[2] += (double)t * t * e;
                e *= w;
            }
            for (a = 0; a < 4; a++)
                for (b = 0; b < 4; b++) {
                    double v = creal(conj(g[4 * i + a]) * g[4 * j + b] * s[pw[4 * i + a] + pw[4 * j + b]]);
                    cov[(4 * i + a) * p + 4 * j + b] = v;
                    cov[(4 * j + b) * p + 4 * i + a] = v;
                }
        }

    /* equilibrate, then Cholesky; a zero diagonal or a tiny condition number means singular */
    for (i = 0; i < p; i++) {
        if (!(cov[i * p + i] > 0) || !isfinite(cov[i * p + i])) goto done;
        scale[i] = 1 / sqrt(cov[i * p + i]);
    }
    for (i = 0; i < p; i++)
        for (j = 0; j < p; j++) cov[i * p + j] *= scale[i] * scale[j];
    double anorm = LAPACKE_dlange(LAPACK_ROW_MAJOR, '1', p, p, cov, p), rcond;
    if (LAPACKE_dpotrf(LAPACK_ROW_MAJOR, 'U', p, cov, p) != 0) goto done;
    if (LAPACKE_dpocon(LAPACK_ROW_MAJOR, 'U', p, cov, p, anorm, &rcond) != 0 || rcond < 1e3 * DBL_EPSILON)
        goto done;
    if (LAPACKE_dpotri(LAPACK_ROW_MAJOR, 'U', p, cov, p) != 0) goto done;
    for (i = 0; i < p; i++)
        for (j = i; j < p; j++) {
            double v = cov[i * p + j] * scale[i] * scale[j];
            cov[i * p + j] = v;
            cov[j * p + i] = v;
        }
    res = 0;
done:
    free(g); free(pw); free(scale);
    return res;
}

JNIEXPORT void JNICALL Java_mrui_utils_CramerRao_findErrors(JNIEnv *env, jobject obj, jdouble sigma,
    jint N, jdouble t0, jdouble dwell, jdoubleArray jampl, jdoubleArray jdamp, jdoubleArray jfreq,
    jdoubleArray jphas)
{
    int k = (*env)->GetArrayLength(env, jampl), p = 4 * k, i, ok = -1;
    double *in = malloc(sizeof(double) * (4 * k + 1));
    double *cov = malloc(sizeof(double) * ((size_t)p * p + 1));
    double *e = malloc(sizeof(double) * (4 * k + 1));
    if (!in || !cov || !e) {
        free(in); free(cov); free(e);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), "out of memory");
        return;
    }
    if (k > 0 && N > 0) {
        (*env)->GetDoubleArrayRegion(env, jampl, 0, k, in);
        (*env)->GetDoubleArrayRegion(env, jdamp, 0, k, in + k);
        (*env)->GetDoubleArrayRegion(env, jfreq, 0, k, in + 2 * k);
        (*env)->GetDoubleArrayRegion(env, jphas, 0, k, in + 3 * k);
        ok = covariance(N, k, in, in + k, in + 2 * k, in + 3 * k, cov);
    }
    /* the covariance for unit noise scales with sigma^2 */
    for (i = 0; i < p * p; i++) cov[i] = ok == 0 ? cov[i] * sigma * sigma : NAN;
    /* e holds the standard deviations by kind: frequency, phase, amplitude, damping */
    for (i = 0; i < k; i++) {
        e[i] = sqrt(cov[(4 * i) * p + 4 * i]);
        e[k + i] = sqrt(cov[(4 * i + 1) * p + 4 * i + 1]);
        e[2 * k + i] = sqrt(cov[(4 * i + 2) * p + 4 * i + 2]);
        e[3 * k + i] = sqrt(cov[(4 * i + 3) * p + 4 * i + 3]);
    }
    setArray(env, obj, "setFreqE", e, k);
    setArray(env, obj, "setPhasE", e + k, k);
    setArray(env, obj, "setAmplE", e + 2 * k, k);
    setArray(env, obj, "setDampE", e + 3 * k, k);
    setArray(env, obj, "setCompleteErrors", cov, p * p);
    free(in); free(cov); free(e);
    if (ok != 0)
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"),
                         "singular Fisher matrix: Cramer-Rao bounds undefined");
}
