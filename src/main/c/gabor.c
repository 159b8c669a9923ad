/*
 * JNI library "gabor" behind mrui.modeGabor.GaborLib: Gabor (short-time Fourier) analysis of a
 * signal over FFTW3, and the detection, extraction, deletion and phase correction of one of its
 * components along a ridge of the time-frequency image.
 *
 * Transform: G(m, f) = sum_k x(m+k) w(k) exp(-2 pi i f k), k = -h..h, the window (odd length
 * 2h+1) centred on sample m, samples outside the signal taken as zero; f in cycles per sample.
 * Image bin y is the frequency y/FFTLgth - 0.5.
 * SigType: 1 uses the real row only; 3 gives the power |G|^2 as image, 0 and 2 the modulus |G|.
 * Windows (k = -h..h): 1 Gaussian alfa^((k/h)^2), alfa (Wind1OptPar, in (0,1)) being its value
 * at the ends; 2 Hanning 0.5(1+cos(pi k/(h+1))); 3 Hamming 0.54+0.46cos(pi k/h);
 * 4 Kaiser-Bessel I0(beta sqrt(1-(k/h)^2))/I0(beta), beta = Wind1OptPar. Wind2OptPar is unused.
 * Ridge arrays are double[4][SigLght]: sample, frequency (cycles per sample), valid flag (1/0),
 * modulus of G on the ridge.
 * Every function returns 0 on success, else 1 after handing an error text to GaborLib.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <fftw3.h>

#define PI 3.14159265358979323846

/* FFTW's planner is not thread-safe; execution of a plan is. */
static pthread_mutex_t planLock = PTHREAD_MUTEX_INITIALIZER;

/* The signal and the window of one call. */
typedef struct {
    int n;              /* signal length */
    double *re, *im;    /* signal */
    int h;              /* half window length */
    double *w;          /* window, w[k+h] for k = -h..h */
    int nfft;           /* frequency bins */
    int power;          /* image of |G|^2 instead of |G| */
} Stft;

static void freeStft(Stft *s)
{
    free(s->re);
    free(s->im);
    free(s->w);
}

/* Modified Bessel function I0 by its power series. */
static double besselI0(double x)
{
    double sum = 1, term = 1;
    int j;
    for (j = 1; j < 500 && term > 1e-17 * sum; j++) {
        term *= (x / (2 * j)) * (x / (2 * j));
        sum += term;
    }
    return sum;
}

/* Reads the common inputs into s; returns an error text or NULL. */
static const char *readCommon(JNIEnv *env, int n, jobjectArray signal, int sigType, int windName,
                              int windLgth, double par1, int nfft, Stft *s)
{
    int k;
    memset(s, 0, sizeof(*s));
    if (n < 1 || signal == NULL || (*env)->GetArrayLength(env, signal) < 2)
        return "The signal is empty.";
    jdoubleArray rowRe = (*env)->GetObjectArrayElement(env, signal, 0);
    jdoubleArray rowIm = (*env)->GetObjectArrayElement(env, signal, 1);
    if (rowRe == NULL || rowIm == NULL || (*env)->GetArrayLength(env, rowRe) < n
            || (*env)->GetArrayLength(env, rowIm) < n)
        return "The signal is shorter than its given length.";
    if (windName < 1 || windName > 4)
        return "Unknown window type.";
    if (windLgth < 1 || windLgth % 2 == 0)
        return "The window length must be an odd positive integer.";
    if (windName == 1 && !(par1 > 0 && par1 < 1))
        return "The Gaussian alfa must lie between 0 and 1.";
    if (windName == 4 && !(par1 >= 0))
        return "The Kaiser-Bessel beta must not be negative.";
    if (nfft < 2 || nfft % 2 != 0)
        return "The FFT length must be even.";

    s->n = n;
    s->h = windLgth / 2;
    s->nfft = nfft;
    s->power = sigType == 3;
    s->re = malloc(sizeof(double) * n);
    s->im = malloc(sizeof(double) * n);
    s->w = malloc(sizeof(double) * windLgth);
    if (s->re == NULL || s->im == NULL || s->w == NULL) {
        freeStft(s);
        return "Out of memory.";
    }
    (*env)->GetDoubleArrayRegion(env, rowRe, 0, n, s->re);
    if (sigType == 1)
        memset(s->im, 0, sizeof(double) * n);
    else
        (*env)->GetDoubleArrayRegion(env, rowIm, 0, n, s->im);

    for (k = -s->h; k <= s->h; k++) {
        double r = s->h > 0 ? (double)k / s->h : 0, v;
        switch (windName) {
        case 1: v = pow(par1, r * r); break;
        case 2: v = 0.5 * (1 + cos(PI * k / (s->h + 1))); break;
        case 3: v = 0.54 + 0.46 * cos(PI * r); break;
        default: v = besselI0(par1 * sqrt(1 - r * r)) / besselI0(par1); break;
        }
        s->w[k + s->h] = v;
    }
    return NULL;
}

/* G(m, f) by its sum, at any frequency. */
static void gaborAt(const Stft *s, int m, double f, double *gr, double *gi)
{
    double sr = 0, si = 0;
    int k;
    for (k = -s->h; k <= s->h; k++) {
        int i = m + k;
        if (i < 0 || i >= s->n)
            continue;
        double a = -2 * PI * f * k, c = cos(a), d = sin(a), wk = s->w[k + s->h];
        sr += wk * (s->re[i] * c - s->im[i] * d);
        si += wk * (s->re[i] * d + s->im[i] * c);
    }
    *gr = sr;
    *gi = si;
}

/* Image value (modulus or power) at (m, f). */
static double valueAt(const Stft *s, int m, double f)
{
    double gr, gi;
    gaborAt(s, m, f, &gr, &gi);
    return s->power ? gr * gr + gi * gi : sqrt(gr * gr + gi * gi);
}

/* Sum of the window over the samples that lie inside the signal. */
static double windowSum(const Stft *s, int m)
{
    double sum = 0;
    int k;
    for (k = -s->h; k <= s->h; k++)
        if (m + k >= 0 && m + k < s->n)
            sum += s->w[k + s->h];
    return sum;
}

/* Image modulus (or power) and phase in [0,1), [n][nfft] row-major; returns the maximum. */
static int image(const Stft *s, double *mod, double *phas, double *max)
{
    int n = s->n, N = s->nfft, m, k, y;
    fftw_complex *buf = fftw_malloc(sizeof(fftw_complex) * N);
    fftw_complex *out = fftw_malloc(sizeof(fftw_complex) * N);
    if (buf == NULL || out == NULL) {
        fftw_free(buf);
        fftw_free(out);
        return 1;
    }
    pthread_mutex_lock(&planLock);
    fftw_plan plan = fftw_plan_dft_1d(N, buf, out, FFTW_FORWARD, FFTW_ESTIMATE);
    pthread_mutex_unlock(&planLock);

    *max = 0;
    for (m = 0; m < n; m++) {
        memset(buf, 0, sizeof(fftw_complex) * N);
        for (k = -s->h; k <= s->h; k++) {
            int i = m + k, j = ((k % N) + N) % N;
            if (i < 0 || i >= n)
                continue;
            /* a window longer than N folds: still exact at the bin frequencies */
            buf[j][0] += s->w[k + s->h] * s->re[i];
            buf[j][1] += s->w[k + s->h] * s->im[i];
        }
        fftw_execute(plan);
        for (y = 0; y < N; y++) {
            double gr = out[(y + N / 2) % N][0], gi = out[(y + N / 2) % N][1];
            double v = s->power ? gr * gr + gi * gi : sqrt(gr * gr + gi * gi);
            double p = (atan2(gi, gr) + PI) / (2 * PI);
            mod[(size_t)m * N + y] = v;
            phas[(size_t)m * N + y] = p >= 1 ? 0 : p;
            if (v > *max)
                *max = v;
        }
    }
    pthread_mutex_lock(&planLock);
    fftw_destroy_plan(plan);
    pthread_mutex_unlock(&planLock);
    fftw_free(buf);
    fftw_free(out);
    return 0;
}

/* Frequency of the largest value of sample m within [lo, hi], to the precision prec:
   a scan at half a bin, then a golden-section search around the best point. */
static double peakAt(const Stft *s, int m, double lo, double hi, double prec)
{
    double d = 0.5 / s->nfft, best = lo, bestV = -1, f;
    const double g = 0.6180339887498949;
    int steps = (int)ceil((hi - lo) / d), i;
    for (i = 0; i <= steps; i++) {
        f = i == steps ? hi : lo + i * d;
        double v = valueAt(s, m, f);
        if (v > bestV) {
            bestV = v;
            best = f;
        }
    }
    double a = fmax(lo, best - d), b = fmin(hi, best + d);
    double c1 = b - g * (b - a), c2 = a + g * (b - a);
    double v1 = valueAt(s, m, c1), v2 = valueAt(s, m, c2);
    while (b - a > prec) {
        if (v1 < v2) {
            a = c1; c1 = c2; v1 = v2;
            c2 = a + g * (b - a); v2 = valueAt(s, m, c2);
        } else {
            b = c2; c2 = c1; v2 = v1;
            c1 = b - g * (b - a); v1 = valueAt(s, m, c1);
        }
    }
    f = 0.5 * (a + b);
    return valueAt(s, m, f) >= bestV ? f : best;
}

/* Fills fr[kx[0]..kx[nk-1]] from the knots (kx increasing) by linear (1) or natural cubic
   spline (2) interpolation; returns 1 when out of memory. */
static int interpolate(const int *kx, const double *kf, int nk, int method, double *fr)
{
    int i, x;
    double *M = calloc(nk, sizeof(double)), *c = calloc(nk, sizeof(double));
    if (M == NULL || c == NULL) {
        free(M);
        free(c);
        return 1;
    }
    if (method == 2 && nk > 2) {
        /* second derivatives M of the natural spline: tridiagonal system, Thomas algorithm */
        double *d = calloc(nk, sizeof(double));
        if (d == NULL) {
            free(M);
            free(c);
            return 1;
        }
        for (i = 1; i < nk - 1; i++) {
            double h0 = kx[i] - kx[i - 1], h1 = kx[i + 1] - kx[i];
            double rhs = 6 * ((kf[i + 1] - kf[i]) / h1 - (kf[i] - kf[i - 1]) / h0);
            double diag = 2 * (h0 + h1) - (i > 1 ? h0 * c[i - 1] : 0);
            c[i] = h1 / diag;
            d[i] = (rhs - (i > 1 ? h0 * d[i - 1] : 0)) / diag;
        }
        for (i = nk - 2; i >= 1; i--)
            M[i] = d[i] - c[i] * M[i + 1];
        free(d);
    }
    for (i = 0; i < nk - 1; i++) {
        double h = kx[i + 1] - kx[i];
        for (x = kx[i]; x < kx[i + 1]; x++) {
            double t = (x - kx[i]) / h, u = 1 - t;
            fr[x] = u * kf[i] + t * kf[i + 1]
                    + h * h / 6 * ((u * u * u - u) * M[i] + (t * t * t - t) * M[i + 1]);
        }
    }
    fr[kx[nk - 1]] = kf[nk - 1];
    free(M);
    free(c);
    return 0;
}

/* Wraps a frequency into [-0.5, 0.5). */
static double wrap(double f)
{
    return f - floor(f + 0.5);
}

/* Reads a ridge double[4][len] into valid[n] and fr[n]; returns an error text or NULL. */
static const char *readRidge(JNIEnv *env, int n, int len, jobjectArray ridge, char *valid,
                             double *fr)
{
    int i, count = 0;
    if (len < 1 || ridge == NULL || (*env)->GetArrayLength(env, ridge) < 3)
        return "No component detected.";
    jdoubleArray rx = (*env)->GetObjectArrayElement(env, ridge, 0);
    jdoubleArray rf = (*env)->GetObjectArrayElement(env, ridge, 1);
    jdoubleArray rv = (*env)->GetObjectArrayElement(env, ridge, 2);
    if (rx == NULL || rf == NULL || rv == NULL || (*env)->GetArrayLength(env, rx) < len
            || (*env)->GetArrayLength(env, rf) < len || (*env)->GetArrayLength(env, rv) < len)
        return "The ridge is shorter than its given length.";
    double *x = (*env)->GetDoubleArrayElements(env, rx, NULL);
    double *f = (*env)->GetDoubleArrayElements(env, rf, NULL);
    double *v = (*env)->GetDoubleArrayElements(env, rv, NULL);
    memset(valid, 0, n);
    for (i = 0; i < len; i++) {
        int m = (int)floor(x[i] + 0.5);
        if (v[i] != 0 && m >= 0 && m < n) {
            valid[m] = 1;
            fr[m] = f[i];
            count++;
        }
    }
    (*env)->ReleaseDoubleArrayElements(env, rx, x, JNI_ABORT);
    (*env)->ReleaseDoubleArrayElements(env, rf, f, JNI_ABORT);
    (*env)->ReleaseDoubleArrayElements(env, rv, v, JNI_ABORT);
    return count > 0 ? NULL : "No component detected.";
}

/* ---- results handed to GaborLib ---- */

static void callSetter(JNIEnv *env, jobject self, const char *name, const char *sig, jobject arg)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID id = (*env)->GetMethodID(env, cls, name, sig);
    if (id != NULL) {
        (*env)->CallVoidMethod(env, self, id, arg);
        (*env)->ExceptionCheck(env); /* the setters only assign: nothing to handle */
    }
}

static int fail(JNIEnv *env, jobject self, const char *setter, const char *text)
{
    jstring str = (*env)->NewStringUTF(env, text);
    callSetter(env, self, setter, "(Ljava/lang/String;)V", str);
    return 1;
}

static void setInt(JNIEnv *env, jobject self, const char *name, int value)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID id = (*env)->GetFieldID(env, cls, name, "I");
    if (id != NULL)
        (*env)->SetIntField(env, self, id, value);
}

/* double[rows][cols] from row-major data (zeros if data is NULL). */
static jobjectArray newDoubles(JNIEnv *env, int rows, int cols, const double *data)
{
    jobjectArray a = (*env)->NewObjectArray(env, rows, (*env)->FindClass(env, "[D"), NULL);
    int r;
    for (r = 0; a != NULL && r < rows; r++) {
        jdoubleArray row = (*env)->NewDoubleArray(env, cols);
        if (row == NULL)
            return NULL;
        if (data != NULL)
            (*env)->SetDoubleArrayRegion(env, row, 0, cols, data + (size_t)r * cols);
        (*env)->SetObjectArrayElement(env, a, r, row);
        (*env)->DeleteLocalRef(env, row);
    }
    return a;
}

/* boolean[rows][cols] from row-major flags (false if flags is NULL). */
static jobjectArray newBooleans(JNIEnv *env, int rows, int cols, const jboolean *flags)
{
    jobjectArray a = (*env)->NewObjectArray(env, rows, (*env)->FindClass(env, "[Z"), NULL);
    int r;
    for (r = 0; a != NULL && r < rows; r++) {
        jbooleanArray row = (*env)->NewBooleanArray(env, cols);
        if (row == NULL)
            return NULL;
        if (flags != NULL)
            (*env)->SetBooleanArrayRegion(env, row, 0, cols, flags + (size_t)r * cols);
        (*env)->SetObjectArrayElement(env, a, r, row);
        (*env)->DeleteLocalRef(env, row);
    }
    return a;
}

/* ---- natives ---- */

JNIEXPORT jint JNICALL Java_mrui_modeGabor_GaborLib_getImage
  (JNIEnv *env, jobject self, jint SigLght, jobjectArray Signal, jint SigType, jint WindName,
   jint WindLgth, jdouble Wind1OptPar, jdouble Wind2OptPar, jint FFTLgth)
{
    int rows = SigLght > 0 ? SigLght : 1, cols = FFTLgth > 0 ? FFTLgth : 1, y, m;
    size_t cells = (size_t)rows * cols;
    double *mod = calloc(cells, sizeof(double)), *phas = calloc(cells, sizeof(double));
    jboolean *ridg = calloc(cells, sizeof(jboolean));
    double max = 0;
    Stft s;
    const char *err = NULL;

    if (mod == NULL || phas == NULL || ridg == NULL)
        err = "Out of memory.";
    else
        err = readCommon(env, SigLght, Signal, SigType, WindName, WindLgth, Wind1OptPar,
                         FFTLgth, &s);
    if (err == NULL) {
        if (image(&s, mod, phas, &max) != 0)
            err = "Out of memory.";
        freeStft(&s);
    }
    if (err == NULL) {
        /* normalise; ridge = local maxima over (circular) frequency */
        for (m = 0; m < rows; m++) {
            double *row = mod + (size_t)m * cols;
            for (y = 0; y < cols; y++) {
                double v = row[y];
                ridg[(size_t)m * cols + y] = v > row[(y + cols - 1) % cols]
                        && v >= row[(y + 1) % cols];
            }
            if (max > 0)
                for (y = 0; y < cols; y++)
                    row[y] /= max;
        }
    }
    /* the arrays are set whatever the outcome: Java reads them */
    if (mod != NULL && phas != NULL && ridg != NULL) {
        callSetter(env, self, "setMod", "([[D)V", newDoubles(env, rows, cols, mod));
        callSetter(env, self, "setPhas", "([[D)V", newDoubles(env, rows, cols, phas));
        callSetter(env, self, "setRidg", "([[Z)V", newBooleans(env, rows, cols, ridg));
    }
    free(mod);
    free(phas);
    free(ridg);

    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID maxId = (*env)->GetFieldID(env, cls, "ModMax", "D");
    if (maxId != NULL)
        (*env)->SetDoubleField(env, self, maxId, err == NULL ? max : 0);
    setInt(env, self, "ImgLgthX", err == NULL ? rows : 0);
    setInt(env, self, "ImgLgthY", err == NULL ? cols : 0);
    return err == NULL ? 0 : fail(env, self, "setError", err);
}

/* Fine ridge. Method 1 starts from InitPoint {sample, frequency}, moves to the nearest peak and
   follows it both ways every RidgStep samples while the image value stays at or above
   ThresFactor * MaxColmapVal. Method 2 takes the peak within ConfRange (at least one bin) of the
   drawn line, every RidgStep points of it. Between these knots the frequency is interpolated,
   linearly (InterpMeth 1) or by a natural cubic spline (2). */
JNIEXPORT jint JNICALL Java_mrui_modeGabor_GaborLib_getGaborFineRidge
  (JNIEnv *env, jobject self, jint SigLght, jobjectArray Signal, jint SigType, jint WindName,
   jint WindLgth, jdouble Wind1OptPar, jdouble Wind2OptPar, jint FFTLgth,
   jdouble MaxColmapVal, jdouble ThresFactor, jdouble FreqPrec, jint Method,
   jdoubleArray InitPoint, jdouble ConfRange, jint LineLgth, jobjectArray LinePt,
   jint RidgStep, jint InterpMeth)
{
    const char *setErr = "setErrorStringFineRidge";
    Stft s;
    const char *err = readCommon(env, SigLght, Signal, SigType, WindName, WindLgth, Wind1OptPar,
                                 FFTLgth, &s);
    if (err != NULL)
        return fail(env, self, setErr, err);
    if (!(FreqPrec > 0))
        err = "The precision must be positive.";
    else if (RidgStep < 1)
        err = "The step must be at least 1.";
    else if (InterpMeth != 1 && InterpMeth != 2)
        err = "Unknown interpolation method.";
    else if (Method != 1 && Method != 2)
        err = "Unknown ridge method.";
    if (err != NULL) {
        freeStft(&s);
        return fail(env, self, setErr, err);
    }

    int n = s.n, N = s.nfft, nk = 0, i, m;
    double bin = 1.0 / N;
    int *kx = malloc(sizeof(int) * (n + 1));
    double *kf = malloc(sizeof(double) * (n + 1));
    double *fr = calloc(n, sizeof(double));
    double *out = calloc((size_t)4 * n, sizeof(double));
    jboolean *img = calloc((size_t)n * N, sizeof(jboolean));
    if (kx == NULL || kf == NULL || fr == NULL || out == NULL || img == NULL)
        err = "Out of memory.";

    if (err == NULL && Method == 1) {
        double thres = ThresFactor * MaxColmapVal, p[2] = {0, 0}, f;
        if (InitPoint != NULL && (*env)->GetArrayLength(env, InitPoint) >= 2)
            (*env)->GetDoubleArrayRegion(env, InitPoint, 0, 2, p);
        int x0 = (int)floor(p[0] + 0.5);
        if (x0 < 0 || x0 >= n) {
            err = "The initial point lies outside the signal.";
        } else {
            /* climb over the bins to the nearest peak, then refine */
            f = floor(p[1] * N + 0.5) / N;
            for (i = 0; i < N; i++) {
                double v = valueAt(&s, x0, f);
                if (valueAt(&s, x0, f + bin) > v)
                    f += bin;
                else if (valueAt(&s, x0, f - bin) > v)
                    f -= bin;
                else
                    break;
            }
            f = peakAt(&s, x0, f - bin, f + bin, FreqPrec);
            if (valueAt(&s, x0, f) < thres) {
                err = "No component above the threshold at the initial point.";
            } else {
                /* backward knots, stored reversed, then forward ones */
                double fb = f;
                int xb = x0;
                while (xb > 0) {
                    int next = xb - RidgStep > 0 ? xb - RidgStep : 0;
                    double g = peakAt(&s, next, fb - bin, fb + bin, FreqPrec);
                    if (valueAt(&s, next, g) < thres)
                        break;
                    kx[nk] = xb = next;
                    kf[nk++] = fb = g;
                }
                for (i = 0; i < nk / 2; i++) {
                    int tx = kx[i]; kx[i] = kx[nk - 1 - i]; kx[nk - 1 - i] = tx;
                    double tf = kf[i]; kf[i] = kf[nk - 1 - i]; kf[nk - 1 - i] = tf;
                }
                kx[nk] = x0;
                kf[nk++] = f;
                while (x0 < n - 1) {
                    int next = x0 + RidgStep < n - 1 ? x0 + RidgStep : n - 1;
                    double g = peakAt(&s, next, f - bin, f + bin, FreqPrec);
                    if (valueAt(&s, next, g) < thres)
                        break;
                    kx[nk] = x0 = next;
                    kf[nk++] = f = g;
                }
            }
        }
    } else if (err == NULL) {
        double r = ConfRange > bin ? ConfRange : bin;
        if (LineLgth < 2 || LinePt == NULL || (*env)->GetArrayLength(env, LinePt) < 2) {
            err = "Draw a line of at least two points.";
        } else {
            jdoubleArray lx = (*env)->GetObjectArrayElement(env, LinePt, 0);
            jdoubleArray ly = (*env)->GetObjectArrayElement(env, LinePt, 1);
            if (lx == NULL || ly == NULL || (*env)->GetArrayLength(env, lx) < LineLgth
                    || (*env)->GetArrayLength(env, ly) < LineLgth) {
                err = "The line is shorter than its given length.";
            } else {
                double *x = (*env)->GetDoubleArrayElements(env, lx, NULL);
                double *y = (*env)->GetDoubleArrayElements(env, ly, NULL);
                for (i = 0; i < LineLgth && err == NULL; i++) {
                    if (i % RidgStep != 0 && i != LineLgth - 1)
                        continue;
                    m = (int)floor(x[i] + 0.5);
                    if (m < 0 || m >= n || (nk > 0 && m <= kx[nk - 1]))
                        err = "The line must run forward in time inside the signal.";
                    else {
                        kx[nk] = m;
                        kf[nk++] = peakAt(&s, m, y[i] - r, y[i] + r, FreqPrec);
                    }
                }
                (*env)->ReleaseDoubleArrayElements(env, lx, x, JNI_ABORT);
                (*env)->ReleaseDoubleArrayElements(env, ly, y, JNI_ABORT);
            }
        }
    }

    if (err == NULL && interpolate(kx, kf, nk, InterpMeth, fr) != 0)
        err = "Out of memory.";
    if (err == NULL) {
        for (m = 0; m < n; m++)
            out[m] = m;
        for (m = kx[0]; m <= kx[nk - 1]; m++) {
            double gr, gi, f = wrap(fr[m]);
            gaborAt(&s, m, f, &gr, &gi);
            out[n + m] = f;
            out[2 * n + m] = 1;
            out[3 * n + m] = sqrt(gr * gr + gi * gi);
            img[(size_t)m * N + ((int)floor(N * (f + 0.5) + 0.5)) % N] = JNI_TRUE;
        }
    }
    /* set whatever the outcome, empty on failure, as getImage's */
    if (out != NULL && img != NULL) {
        callSetter(env, self, "setRidgPtFineRidge", "([[D)V", newDoubles(env, 4, n, out));
        callSetter(env, self, "setImgRidgPtFineRidge", "([[Z)V", newBooleans(env, n, N, img));
    }
    setInt(env, self, "RidgLgthFineRidge", err == NULL ? n : 0);
    free(kx);
    free(kf);
    free(fr);
    free(out);
    free(img);
    freeStft(&s);
    return err == NULL ? 0 : fail(env, self, setErr, err);
}

/* Component on the ridge: x_c(m) = G(m, f_r(m)) / window sum, zero off the ridge. */
static double *component(const Stft *s, const char *valid, const double *fr)
{
    int n = s->n, m;
    double *c = calloc((size_t)2 * n, sizeof(double));
    for (m = 0; c != NULL && m < n; m++) {
        if (!valid[m])
            continue;
        double gr, gi, sum = windowSum(s, m);
        gaborAt(s, m, fr[m], &gr, &gi);
        c[m] = gr / sum;
        c[n + m] = gi / sum;
    }
    return c;
}

/* Kinds of output of the ridge operations. */
enum { EXTRACT, DELETE, PHASE };

static jint ridgeOperation(JNIEnv *env, jobject self, int kind, jint SigLght, jobjectArray Signal,
                           jint SigType, jint WindName, jint WindLgth, jdouble Wind1OptPar,
                           jint FFTLgth, jint RidgLgth, jobjectArray RidgPt)
{
    static const char *setErr[] = {"setErrorStringCompExt", "setErrorStringComp",
                                   "setErrorStringPhaseCorrection"};
    static const char *setOut[] = {"setOutSigCompExt", "setOutSigComp", "setOutSig"};
    static const char *lgth[] = {"OutSigLgthCompExt", "OutSigLgthComp", "OutSigLgth"};
    Stft s;
    int m, n;
    const char *err = readCommon(env, SigLght, Signal, SigType, WindName, WindLgth, Wind1OptPar,
                                 FFTLgth, &s);
    if (err != NULL) {
        setInt(env, self, lgth[kind], 0);
        return fail(env, self, setErr[kind], err);
    }
    n = s.n;
    char *valid = malloc(n);
    double *fr = calloc(n, sizeof(double)), *c = NULL;
    if (valid == NULL || fr == NULL)
        err = "Out of memory.";
    else
        err = readRidge(env, n, RidgLgth, RidgPt, valid, fr);
    if (err == NULL && (c = component(&s, valid, fr)) == NULL)
        err = "Out of memory.";

    if (err == NULL && kind == DELETE) {
        for (m = 0; m < n; m++) {
            c[m] = s.re[m] - c[m];
            c[n + m] = s.im[m] - c[n + m];
        }
    } else if (err == NULL && kind == PHASE) {
        /* psi = unwrapped phase of the component less its linear fit, held past the ridge ends
           and interpolated across gaps; the signal is multiplied by exp(-i psi) */
        double *psi = c, prev = 0, sx = 0, sy = 0, sxx = 0, sxy = 0, cnt = 0;
        int first = -1, last = -1;
        for (m = 0; m < n; m++) {
            if (!valid[m])
                continue;
            double p = atan2(c[n + m], c[m]);
            if (first >= 0)
                p += 2 * PI * floor((prev - p) / (2 * PI) + 0.5);
            psi[m] = prev = p;
            if (first < 0)
                first = m;
            last = m;
            sx += m; sy += p; sxx += (double)m * m; sxy += m * p; cnt++;
        }
        double den = cnt * sxx - sx * sx;
        double b = den != 0 ? (cnt * sxy - sx * sy) / den : 0, a = (sy - b * sx) / cnt;
        for (m = first; m <= last; m++)
            if (valid[m])
                psi[m] -= a + b * m;
        for (m = 0; m < n; m++) {
            if (m < first)
                psi[m] = psi[first];
            else if (m > last)
                psi[m] = psi[last];
            else if (!valid[m]) {
                int j = m + 1;
                while (!valid[j])
                    j++;
                psi[m] = psi[m - 1] + (psi[j] - psi[m - 1]) / (j - m + 1);
            }
        }
        for (m = 0; m < n; m++) {
            double cs = cos(psi[m]), sn = sin(psi[m]);
            c[n + m] = s.im[m] * cs - s.re[m] * sn;
            c[m] = s.re[m] * cs + s.im[m] * sn;
        }
    }
    if (err == NULL)
        callSetter(env, self, setOut[kind], "([[D)V", newDoubles(env, 2, n, c));
    setInt(env, self, lgth[kind], err == NULL ? n : 0);
    free(valid);
    free(fr);
    free(c);
    freeStft(&s);
    return err == NULL ? 0 : fail(env, self, setErr[kind], err);
}

JNIEXPORT jint JNICALL Java_mrui_modeGabor_GaborLib_processGaborPhaseCorrection
  (JNIEnv *env, jobject self, jint SigLght, jobjectArray Signal, jint SigType, jint WindName,
   jint WindLgth, jdouble Wind1OptPar, jdouble Wind2OptPar, jint FFTLgth, jint RidgLgth,
   jobjectArray RidgPt)
{
    return ridgeOperation(env, self, PHASE, SigLght, Signal, SigType, WindName, WindLgth,
                          Wind1OptPar, FFTLgth, RidgLgth, RidgPt);
}

JNIEXPORT jint JNICALL Java_mrui_modeGabor_GaborLib_getGaborCompExt
  (JNIEnv *env, jobject self, jint SigLght, jobjectArray Signal, jint SigType, jint WindName,
   jint WindLgth, jdouble Wind1OptPar, jdouble Wind2OptPar, jint FFTLgth, jint RidgLgth,
   jobjectArray RidgPt)
{
    return ridgeOperation(env, self, EXTRACT, SigLght, Signal, SigType, WindName, WindLgth,
                          Wind1OptPar, FFTLgth, RidgLgth, RidgPt);
}

JNIEXPORT jint JNICALL Java_mrui_modeGabor_GaborLib_delGaborComp
  (JNIEnv *env, jobject self, jint SigLght, jobjectArray Signal, jint SigType, jint WindName,
   jint WindLgth, jdouble Wind1OptPar, jdouble Wind2OptPar, jint FFTLgth, jint RidgLgth,
   jobjectArray RidgPt)
{
    return ridgeOperation(env, self, DELETE, SigLght, Signal, SigType, WindName, WindLgth,
                          Wind1OptPar, FFTLgth, RidgLgth, RidgPt);
}
