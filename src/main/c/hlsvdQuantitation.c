/*
 * JNI library "hlsvdQuantitation" behind mrui.quantitation.Svd: HSVD, HLSVD, HTLS and HLTLS
 * fits of a complex signal x[n] = sum c_k z_k^n (n = 0..N-1) over LAPACKE.
 * The Hankel matrix H (L x M, M = N-L+1, H[i][j] = x[i+j]) gives the K leading left singular
 * vectors U, by a dense SVD (HSVD, HTLS) or by Golub-Kahan-Lanczos bidiagonalisation with full
 * reorthogonalisation (HLSVD, HLTLS, and HLSVD "Propack", which runs the same code).
 * The poles z_k are the eigenvalues of Z in U(0..L-2) Z = U(1..L-1), solved by least squares or
 * total least squares; the amplitudes c_k by a Vandermonde least-squares fit over all N points.
 * Results go back through Svd.setAmpl/setPhase/setDamp/setFreq/setSinvals, K entries each:
 * damp = ln|z|, freq = arg(z)/2pi (cycles per sample), phase = arg(c), ampl = |c|.
 * On failure every array is NaN.
 */
#include <jni.h>
#include <complex.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <lapacke.h>

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

typedef double complex cplx;

/* y = H v (length L), v of length M */
static void hankelMul(const cplx *x, int l, int m, const cplx *v, cplx *y)
{
    for (int i = 0; i < l; i++) {
        cplx s = 0;
        for (int j = 0; j < m; j++)
            s += x[i + j] * v[j];
        y[i] = s;
    }
}

/* w = H^H u (length M), u of length L */
static void hankelMulH(const cplx *x, int l, int m, const cplx *u, cplx *w)
{
    for (int j = 0; j < m; j++) {
        cplx s = 0;
        for (int i = 0; i < l; i++)
            s += conj(x[i + j]) * u[i];
        w[j] = s;
    }
}

static double norm2(const cplx *a, int n)
{
    double s = 0;
    for (int i = 0; i < n; i++)
        s += creal(a[i]) * creal(a[i]) + cimag(a[i]) * cimag(a[i]);
    return sqrt(s);
}

/* Removes from a (length n) its components along the k orthonormal columns of q, twice. */
static void reorth(cplx *a, const cplx *q, int n, int k)
{
    for (int pass = 0; pass < 2; pass++)
        for (int c = 0; c < k; c++) {
            const cplx *qc = q + (size_t) c * n;
            cplx s = 0;
            for (int i = 0; i < n; i++)
                s += conj(qc[i]) * a[i];
            for (int i = 0; i < n; i++)
                a[i] -= s * qc[i];
        }
}

/* Pseudo-random unit vector orthogonal to the k columns of q; seed is the caller's state. */
static void randomVector(cplx *a, const cplx *q, int n, int k, unsigned *seed)
{
    for (int i = 0; i < n; i++) {
        *seed = *seed * 1103515245u + 12345u;
        double r = (double) (*seed >> 8) / 16777216.0 - 0.5;
        *seed = *seed * 1103515245u + 12345u;
        a[i] = r + I * ((double) (*seed >> 8) / 16777216.0 - 0.5);
    }
    reorth(a, q, n, k);
    double nr = norm2(a, n);
    for (int i = 0; i < n; i++)
        a[i] /= nr;
}

/*
 * K leading left singular vectors of H (u, L x K column-major) and singular values (s, K)
 * by Golub-Kahan-Lanczos: H V = U B with B upper bidiagonal (alpha, beta). It starts with
 * max(2K, K+20) steps and adds K more (at least 10) while a Ritz pair of the K has a residual
 * |beta_p Q[p-1][c]| above 1% of the K-th Ritz value: unconverged noise vectors give broad,
 * cancelling components of large amplitude.
 */
static int lanczosSvd(const cplx *x, int l, int m, int k, cplx *u, double *s)
{
    int mn = l < m ? l : m;
    int p = 2 * k > k + 20 ? 2 * k : k + 20;
    if (p > mn)
        p = mn;
    cplx *uu = NULL, *vv = NULL;
    double *alpha = NULL, *beta = NULL, *d = NULL, *e = NULL, *q = NULL;
    int info = -1, j = 0;
    unsigned seed = 12345u;
    double scale = 0;

    for (;;) {
        /* room for p steps */
        void *t;
        if (!(t = realloc(uu, sizeof(cplx) * (size_t) l * p)))
            goto done;
        uu = t;
        if (!(t = realloc(vv, sizeof(cplx) * (size_t) m * (p + 1))))
            goto done;
        vv = t;
        if (!(t = realloc(alpha, sizeof(double) * p)))
            goto done;
        alpha = t;
        if (!(t = realloc(beta, sizeof(double) * p)))
            goto done;
        beta = t;
        if (!(t = realloc(d, sizeof(double) * p)))
            goto done;
        d = t;
        if (!(t = realloc(e, sizeof(double) * p)))
            goto done;
        e = t;
        if (!(t = realloc(q, sizeof(double) * (size_t) p * p)))
            goto done;
        q = t;
        if (j == 0)
            randomVector(vv, NULL, m, 0, &seed);

        for (; j < p; j++) {
            cplx *uj = uu + (size_t) j * l;
            cplx *vj = vv + (size_t) j * m;
            /* alpha_j u_j = H v_j - beta_{j-1} u_{j-1}, made orthogonal to all earlier u */
            hankelMul(x, l, m, vj, uj);
            reorth(uj, uu, l, j);
            alpha[j] = norm2(uj, l);
            if (alpha[j] > scale)
                scale = alpha[j];
            if (alpha[j] <= 1e-14 * scale || alpha[j] == 0) {
                alpha[j] = 0;
                randomVector(uj, uu, l, j, &seed);
            } else
                for (int i = 0; i < l; i++)
                    uj[i] /= alpha[j];
            /* beta_j v_{j+1} = H^H u_j - alpha_j v_j, made orthogonal to all earlier v */
            cplx *vn = vv + (size_t) (j + 1) * m;
            hankelMulH(x, l, m, uj, vn);
            reorth(vn, vv, m, j + 1);
            beta[j] = norm2(vn, m);
            if (beta[j] > scale)
                scale = beta[j];
            if (j + 1 < mn) {
                if (beta[j] <= 1e-14 * scale || beta[j] == 0) {
                    beta[j] = 0;
                    randomVector(vn, vv, m, j + 1, &seed);
                } else
                    for (int i = 0; i < m; i++)
                        vn[i] /= beta[j];
            }
        }

        /* B = Q S P^T on the small matrix */
        memcpy(d, alpha, sizeof(double) * p);
        memcpy(e, beta, sizeof(double) * p);
        memset(q, 0, sizeof(double) * (size_t) p * p);
        for (int i = 0; i < p; i++)
            q[i + (size_t) i * p] = 1;
        info = LAPACKE_dbdsqr(LAPACK_COL_MAJOR, 'U', p, 0, p, 0, d, e, NULL, 1, q, p, NULL, 1);
        if (info != 0)
            goto done;
        double res = 0;
        for (int c = 0; c < k; c++) {
            double r = fabs(beta[p - 1] * q[(p - 1) + (size_t) c * p]);
            if (r > res)
                res = r;
        }
        if (p == mn || res <= 1e-2 * d[k - 1] + 1e-12 * d[0])
            break;
        p += k > 10 ? k : 10;
        if (p > mn)
            p = mn;
    }

    /* Ritz vectors U Q */
    for (int c = 0; c < k; c++) {
        s[c] = d[c];
        for (int i = 0; i < l; i++) {
            cplx t = 0;
            for (int r = 0; r < p; r++)
                t += uu[i + (size_t) r * l] * q[r + (size_t) c * p];
            u[i + (size_t) c * l] = t;
        }
    }
done:
    free(uu);
    free(vv);
    free(alpha);
    free(beta);
    free(d);
    free(e);
    free(q);
    return info;
}

/* The same by a dense SVD of the whole Hankel matrix. */
static int denseSvd(const cplx *x, int l, int m, int k, cplx *u, double *s)
{
    int mn = l < m ? l : m;
    cplx *h = malloc(sizeof(cplx) * (size_t) l * m);
    cplx *uf = malloc(sizeof(cplx) * (size_t) l * mn);
    double *sf = malloc(sizeof(double) * mn);
    double *sup = malloc(sizeof(double) * mn);
    int info = -1;
    if (h && uf && sf && sup) {
        for (int j = 0; j < m; j++)
            for (int i = 0; i < l; i++)
                h[i + (size_t) j * l] = x[i + j];
        info = LAPACKE_zgesvd(LAPACK_COL_MAJOR, 'S', 'N', l, m, h, l, sf, uf, l, NULL, 1, sup);
        if (info == 0) {
            memcpy(u, uf, sizeof(cplx) * (size_t) l * k);
            memcpy(s, sf, sizeof(double) * k);
        }
    }
    free(h);
    free(uf);
    free(sf);
    free(sup);
    return info;
}

/* Z (K x K) from U1 Z = U2, U1 = U rows 0..L-2, U2 = rows 1..L-1, by LS or TLS. */
static int shiftInvariance(const cplx *u, int l, int k, int tls, cplx *z)
{
    int r = l - 1;
    int info = -1;
    if (!tls) {
        cplx *a = malloc(sizeof(cplx) * (size_t) r * k);
        cplx *b = malloc(sizeof(cplx) * (size_t) r * k);
        if (a && b) {
            for (int c = 0; c < k; c++)
                for (int i = 0; i < r; i++) {
                    a[i + (size_t) c * r] = u[i + (size_t) c * l];
                    b[i + (size_t) c * r] = u[i + 1 + (size_t) c * l];
                }
            info = LAPACKE_zgels(LAPACK_COL_MAJOR, 'N', r, k, k, a, r, b, r);
            if (info == 0)
                for (int c = 0; c < k; c++)
                    for (int i = 0; i < k; i++)
                        z[i + c * k] = b[i + (size_t) c * r];
        }
        free(a);
        free(b);
        return info;
    }
    /* TLS: [U1 U2] = W S V^H, V = [V11 V12; V21 V22], Z = -V12 V22^-1 */
    int k2 = 2 * k;
    cplx *a = malloc(sizeof(cplx) * (size_t) r * k2);
    cplx *vt = malloc(sizeof(cplx) * k2 * k2);
    double *sv = malloc(sizeof(double) * k2);
    double *sup = malloc(sizeof(double) * k2);
    cplx *at = malloc(sizeof(cplx) * k * k);
    lapack_int *ipiv = malloc(sizeof(lapack_int) * k);
    if (a && vt && sv && sup && at && ipiv) {
        for (int c = 0; c < k; c++)
            for (int i = 0; i < r; i++) {
                a[i + (size_t) c * r] = u[i + (size_t) c * l];
                a[i + (size_t) (c + k) * r] = u[i + 1 + (size_t) c * l];
            }
        info = LAPACKE_zgesvd(LAPACK_COL_MAJOR, 'N', 'A', r, k2, a, r, sv, NULL, 1, vt, k2, sup);
        if (info == 0) {
            /* V[i][j] = conj(VT[j][i]); solve V22^T Z^T = -V12^T */
            for (int i = 0; i < k; i++)
                for (int j = 0; j < k; j++) {
                    /* at = V22^T: at[i][j] = V22[j][i] = V[k+j][k+i] = conj(VT[k+i][k+j]) */
                    at[i + j * k] = conj(vt[(k + i) + (size_t) (k + j) * k2]);
                    /* rhs = -V12^T: [i][j] = -V[j][k+i] = -conj(VT[k+i][j]) */
                    z[i + j * k] = -conj(vt[(k + i) + (size_t) j * k2]);
                }
            info = LAPACKE_zgesv(LAPACK_COL_MAJOR, k, k, at, k, ipiv, z, k);
            if (info == 0) {
                /* z holds Z^T: transpose in place */
                for (int i = 0; i < k; i++)
                    for (int j = i + 1; j < k; j++) {
                        cplx t = z[i + j * k];
                        z[i + j * k] = z[j + i * k];
                        z[j + i * k] = t;
                    }
            }
        }
    }
    free(a);
    free(vt);
    free(sv);
    free(sup);
    free(at);
    free(ipiv);
    return info;
}

/* Full fit; fills the K-entry outputs, returns 0 on success. */
static int svdFit(const cplx *x, int n, int l, int k, int lanczos, int tls,
                  double *ampl, double *phase, double *damp, double *freq, double *sinvals)
{
    int m = n - l + 1;
    cplx *u = malloc(sizeof(cplx) * (size_t) l * k);
    cplx *z = malloc(sizeof(cplx) * k * k);
    cplx *poles = malloc(sizeof(cplx) * k);
    cplx *v = malloc(sizeof(cplx) * (size_t) n * k);
    cplx *b = malloc(sizeof(cplx) * n);
    int info = -1;
    if (!u || !z || !poles || !v || !b)
        goto done;
    info = lanczos ? lanczosSvd(x, l, m, k, u, sinvals) : denseSvd(x, l, m, k, u, sinvals);
    if (info != 0)
        goto done;
    info = shiftInvariance(u, l, k, tls, z);
    if (info != 0)
        goto done;
    info = LAPACKE_zgeev(LAPACK_COL_MAJOR, 'N', 'N', k, z, k, poles, NULL, 1, NULL, 1);
    if (info != 0)
        goto done;
    /* Vandermonde V[n][c] = z_c^n, least squares V c = x */
    for (int c = 0; c < k; c++) {
        cplx p = 1;
        for (int i = 0; i < n; i++) {
            v[i + (size_t) c * n] = p;
            p *= poles[c];
        }
    }
    memcpy(b, x, sizeof(cplx) * n);
    info = LAPACKE_zgels(LAPACK_COL_MAJOR, 'N', n, k, 1, v, n, b, n);
    if (info != 0)
        goto done;
    for (int c = 0; c < k; c++) {
        ampl[c] = cabs(b[c]);
        phase[c] = carg(b[c]);
        damp[c] = log(cabs(poles[c]));
        freq[c] = carg(poles[c]) / (2 * M_PI);
    }
done:
    free(u);
    free(z);
    free(poles);
    free(v);
    free(b);
    return info;
}

static void setResult(JNIEnv *env, jobject obj, jclass cls, const char *name, const double *a, int k)
{
    jmethodID mid = (*env)->GetMethodID(env, cls, name, "([D)V");
    jdoubleArray arr = (*env)->NewDoubleArray(env, k);
    if (mid == NULL || arr == NULL)
        return;
    (*env)->SetDoubleArrayRegion(env, arr, 0, k, a);
    (*env)->CallNonvirtualVoidMethod(env, obj, cls, mid, arr);
    (*env)->DeleteLocalRef(env, arr);
}

static void quantitation(JNIEnv *env, jobject obj, jobjectArray data, jint lrow, jint kmax,
                         int lanczos, int tls)
{
    jdoubleArray re = (*env)->GetObjectArrayElement(env, data, 0);
    jdoubleArray im = (*env)->GetObjectArrayElement(env, data, 1);
    int n = (*env)->GetArrayLength(env, re);
    /* 1 <= K <= min(L-1, M), 2 <= L <= N-1 */
    int l = lrow < 2 ? 2 : lrow;
    if (l > n - 1)
        l = n - 1;
    int m = n - l + 1;
    int k = kmax < 1 ? 1 : kmax;
    if (k > l - 1)
        k = l - 1;
    if (k > m)
        k = m;
    if (k < 1)
        k = kmax < 1 ? 1 : kmax;
    double *out = malloc(sizeof(double) * 5 * k);
    cplx *x = malloc(sizeof(cplx) * (n > 0 ? n : 1));
    if (out == NULL || x == NULL) {
        free(out);
        free(x);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "hlsvdQuantitation");
        return;
    }
    double *r = (*env)->GetDoubleArrayElements(env, re, NULL);
    double *i = (*env)->GetDoubleArrayElements(env, im, NULL);
    for (int j = 0; j < n; j++)
        x[j] = r[j] + I * i[j];
    (*env)->ReleaseDoubleArrayElements(env, re, r, JNI_ABORT);
    (*env)->ReleaseDoubleArrayElements(env, im, i, JNI_ABORT);

    double *ampl = out, *phase = out + k, *damp = out + 2 * k, *freq = out + 3 * k, *sinvals = out + 4 * k;
    if (n < 3 || svdFit(x, n, l, k, lanczos, tls, ampl, phase, damp, freq, sinvals) != 0)
        for (int j = 0; j < 5 * k; j++)
            out[j] = NAN;

    jclass cls = (*env)->FindClass(env, "mrui/quantitation/Svd");
    if (cls != NULL) {
        setResult(env, obj, cls, "setAmpl", ampl, k);
        setResult(env, obj, cls, "setPhase", phase, k);
        setResult(env, obj, cls, "setDamp", damp, k);
        setResult(env, obj, cls, "setFreq", freq, k);
        setResult(env, obj, cls, "setSinvals", sinvals, k);
    }
    free(out);
    free(x);
}

JNIEXPORT void JNICALL Java_mrui_quantitation_Svd_hsvdQuantitation(JNIEnv *env, jobject obj, jobjectArray data, jint lrow, jint kmax)
{
    quantitation(env, obj, data, lrow, kmax, 0, 0);
}

JNIEXPORT void JNICALL Java_mrui_quantitation_Svd_hlsvdQuantitation(JNIEnv *env, jobject obj, jobjectArray data, jint lrow, jint kmax)
{
    quantitation(env, obj, data, lrow, kmax, 1, 0);
}

/* PROPACK is not available: the same Lanczos code */
JNIEXPORT void JNICALL Java_mrui_quantitation_Svd_hlsvdPropackQuantitation(JNIEnv *env, jobject obj, jobjectArray data, jint lrow, jint kmax)
{
    quantitation(env, obj, data, lrow, kmax, 1, 0);
}

JNIEXPORT void JNICALL Java_mrui_quantitation_Svd_htlsQuantitation(JNIEnv *env, jobject obj, jobjectArray data, jint lrow, jint kmax)
{
    quantitation(env, obj, data, lrow, kmax, 0, 1);
}

JNIEXPORT void JNICALL Java_mrui_quantitation_Svd_hltlsQuantitation(JNIEnv *env, jobject obj, jobjectArray data, jint lrow, jint kmax)
{
    quantitation(env, obj, data, lrow, kmax, 1, 1);
}
