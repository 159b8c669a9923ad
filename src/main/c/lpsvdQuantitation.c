/*
 * JNI library "lpsvdQuantitation" behind mrui.quantitation.Lpsvd: LPSVD fit of a complex signal
 * (backward linear prediction of Kumaresan and Tufts) over LAPACKE.
 * The points x[NOF..ippp-1] are predicted backwards with an order of about 3/4 of their count;
 * the prediction system is solved by an SVD truncated to rank NB, the roots r of the prediction
 * polynomial are the eigenvalues of its companion matrix, the roots with |r| > 1 give the poles
 * z = 1/conj(r), and the amplitudes come from a Vandermonde least-squares fit.
 * Results are written into Java's arrays, slots 0..NB-1, the rest zeroed:
 * amp, freq in 1/ms, damp = stepTime/ln|z| (a negative T2 in ms), phase in degrees, amplitude and
 * phase taken back to sample 0 across the NOF skipped points. erreur[0] is 1 on failure, with
 * every slot zeroed. stepTime is in ms; avgphase is a display phase and not used.
 */
#include <complex.h>
#include <lapacke.h>
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

/* Fits y[0..n-1] with up to nb poles; fills z and c (amplitudes at y[0]), returns the count or -1. */
static int lpsvd(const double complex *y, int n, int nb, double complex *z, double complex *c)
{
    int m = 3 * n / 4;              /* prediction order */
    if (m > n - nb) m = n - nb;
    int rows = n - m, mn, i, j, k, cnt = -1;
    if (nb < 1 || m < nb) return -1;
    mn = rows < m ? rows : m;

    double complex *a = malloc(sizeof(double complex) * rows * m);
    double complex *u = malloc(sizeof(double complex) * rows * mn);
    double complex *vt = malloc(sizeof(double complex) * mn * m);
    double complex *b = calloc(m, sizeof(double complex));
    double complex *comp = calloc((size_t)m * m, sizeof(double complex));
    double complex *r = malloc(sizeof(double complex) * m);
    double complex *vd = NULL;
    double *s = malloc(sizeof(double) * mn);
    int *idx = malloc(sizeof(int) * m);
    if (!a || !u || !vt || !b || !comp || !r || !s || !idx) goto done;

    /* conj(y[k]) = sum_j b[j] conj(y[k+j+1]), k = 0..rows-1 (column-major) */
    for (j = 0; j < m; j++)
        for (k = 0; k < rows; k++)
            a[k + (size_t)j * rows] = conj(y[k + j + 1]);
    if (LAPACKE_zgesdd(LAPACK_COL_MAJOR, 'S', rows, m, a, rows, s, u, rows, vt, mn) != 0) goto done;
    if (!(s[nb - 1] > 0)) goto done;

    /* b = sum over the nb largest singular values of v_i (u_i^H h) / s_i, h = conj(y[0..rows-1]) */
    for (i = 0; i < nb; i++) {
        double complex p = 0;
        for (k = 0; k < rows; k++)
            p += conj(u[k + (size_t)i * rows]) * conj(y[k]);
        p /= s[i];
        for (j = 0; j < m; j++)
            b[j] += conj(vt[i + (size_t)j * mn]) * p;
    }

    /* companion matrix of r^m - b[0] r^(m-1) - ... - b[m-1], already upper Hessenberg */
    for (j = 0; j < m; j++) {
        comp[(size_t)j * m] = b[j];
        if (j + 1 < m) comp[(j + 1) + (size_t)j * m] = 1;
    }
    double complex dummy;
    if (LAPACKE_zhseqr(LAPACK_COL_MAJOR, 'E', 'N', m, 1, m, comp, m, r, &dummy, 1) != 0) goto done;

    /* the roots outside the unit circle, largest first, at most nb */
    cnt = 0;
    for (i = 0; i < m; i++)
        if (cabs(r[i]) > 1) idx[cnt++] = i;
    for (i = 1; i < cnt; i++)
        for (j = i; j > 0 && cabs(r[idx[j]]) > cabs(r[idx[j - 1]]); j--) {
            int t = idx[j]; idx[j] = idx[j - 1]; idx[j - 1] = t;
        }
    if (cnt > nb) cnt = nb;
    if (cnt == 0) { cnt = -1; goto done; }
    for (i = 0; i < cnt; i++) z[i] = 1 / conj(r[idx[i]]);

    /* amplitudes: y[k] = sum_i c[i] z[i]^k, least squares over all n points */
    vd = malloc(sizeof(double complex) * n * cnt);
    double complex *rhs = malloc(sizeof(double complex) * n);
    lapack_int rank;
    if (!vd || !rhs) { free(rhs); cnt = -1; goto done; }
    for (i = 0; i < cnt; i++) {
        double complex p = 1;
        for (k = 0; k < n; k++) { vd[k + (size_t)i * n] = p; p *= z[i]; }
    }
    memcpy(rhs, y, sizeof(double complex) * n);
    if (LAPACKE_zgelsd(LAPACK_COL_MAJOR, n, cnt, 1, vd, n, rhs, n, s, -1.0, &rank) != 0) cnt = -1;
    else memcpy(c, rhs, sizeof(double complex) * cnt);
    free(rhs);

done:
    free(a); free(u); free(vt); free(b); free(comp); free(r); free(vd); free(s); free(idx);
    return cnt;
}

JNIEXPORT void JNICALL Java_mrui_quantitation_Lpsvd_lpsvdQuantitation(JNIEnv *env, jobject obj,
    jobjectArray wfid, jint NMS, jint NOF, jint ippp, jint NB, jdouble stepTime, jdouble avgphase,
    jdoubleArray jamp, jdoubleArray jfreq, jdoubleArray jdamp, jdoubleArray jphase, jintArray jerreur)
{
    jdoubleArray jre = (*env)->GetObjectArrayElement(env, wfid, 0);
    jdoubleArray jim = (*env)->GetObjectArrayElement(env, wfid, 1);
    int len = (*env)->GetArrayLength(env, jre), cap = (*env)->GetArrayLength(env, jamp), i, k, cnt = -1;
    if ((*env)->GetArrayLength(env, jim) < len) len = (*env)->GetArrayLength(env, jim);
    if (NMS < len) len = NMS;
    if (ippp < len) len = ippp;
    if ((*env)->GetArrayLength(env, jfreq) < cap) cap = (*env)->GetArrayLength(env, jfreq);
    if ((*env)->GetArrayLength(env, jdamp) < cap) cap = (*env)->GetArrayLength(env, jdamp);
    if ((*env)->GetArrayLength(env, jphase) < cap) cap = (*env)->GetArrayLength(env, jphase);
    int n = len - (NOF > 0 ? NOF : 0), nb = NB < cap ? NB : cap;
    double dt = stepTime;

    double *amp = calloc(cap > 0 ? cap : 1, sizeof(double));
    double *freq = calloc(cap > 0 ? cap : 1, sizeof(double));
    double *damp = calloc(cap > 0 ? cap : 1, sizeof(double));
    double *phase = calloc(cap > 0 ? cap : 1, sizeof(double));
    double *re = malloc(sizeof(double) * (len > 0 ? len : 1));
    double *im = malloc(sizeof(double) * (len > 0 ? len : 1));
    double complex *y = malloc(sizeof(double complex) * (n > 0 ? n : 1));
    double complex *z = malloc(sizeof(double complex) * (nb > 0 ? nb : 1));
    double complex *c = malloc(sizeof(double complex) * (nb > 0 ? nb : 1));

    if (amp && freq && damp && phase && re && im && y && z && c && n > 0 && nb > 0 && dt > 0) {
        (*env)->GetDoubleArrayRegion(env, jre, 0, len, re);
        (*env)->GetDoubleArrayRegion(env, jim, 0, len, im);
        for (k = 0; k < n; k++) y[k] = re[len - n + k] + I * im[len - n + k];
        cnt = lpsvd(y, n, nb, z, c);
        for (i = 0; i < cnt; i++) {
            double lz = log(cabs(z[i]));
            /* back to sample 0: c0 = c / z^NOF */
            double complex c0 = c[i] / cpow(z[i], len - n);
            amp[i] = cabs(c0);
            phase[i] = carg(c0) * 180 / M_PI;
            freq[i] = carg(z[i]) / (2 * M_PI) / dt;
            damp[i] = dt / lz;
            if (!isfinite(amp[i]) || !isfinite(phase[i]) || !isfinite(freq[i])) cnt = -1;
        }
        if (cnt < 0)
            for (i = 0; i < cap; i++) amp[i] = freq[i] = damp[i] = phase[i] = 0;
    }
    if (amp && freq && damp && phase) {
        (*env)->SetDoubleArrayRegion(env, jamp, 0, cap, amp);
        (*env)->SetDoubleArrayRegion(env, jfreq, 0, cap, freq);
        (*env)->SetDoubleArrayRegion(env, jdamp, 0, cap, damp);
        (*env)->SetDoubleArrayRegion(env, jphase, 0, cap, phase);
    }
    jint err = cnt < 0 ? 1 : 0;
    (*env)->SetIntArrayRegion(env, jerreur, 0, 1, &err);
    free(amp); free(freq); free(damp); free(phase); free(re); free(im); free(y); free(z); free(c);
}
