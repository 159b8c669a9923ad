/*
 * JNI library "bchSimulation" behind mrui.simBch.SeqWin: density-matrix simulation of a system of
 * spins 1/2 under a pulse sequence, with LAPACKE's zheev for the non-diagonal Hamiltonians.
 *
 * Basis: 2^n product states, bit k of the index set when spin k is beta (m = -1/2).
 * Shifts in Hz from the carrier, J in Hz (upper triangle coupling[i][j], i < j), times of the
 * sequence in ms, dwell in s. rho0 = sum Osamp[k] Iz_k (Osamp weights each spin by its
 * multiplicity). Sequence rows are {code, duration ms, angle deg, phase deg}, Nu_rf[row] in Hz:
 *  1     hard pulse, rho -> R rho R^H, R = exp(-i theta sum(Ix cos phi + Iy sin phi));
 *  20+k  selective pulse of shape k (0 Gaussian, 1 rectangle, 2 sinc, 3 table from selform.txt
 *        in the program's working directory, mrui.options.getWorkingDirPath(), where SeqWin puts
 *        it; first number of each line) centred at Nu_rf: piecewise-constant
 *        propagators in the frame turning at Nu_rf, amplitude scaled so the whole pulse turns the
 *        magnetisation at Nu_rf by theta;
 *  3     free precession with weak coupling, H = 2 pi sum nu Iz + 2 pi sum J Iz Iz;
 *  4     spin echo: tau/2 free precession (weak), hard pulse, tau/2;
 *  5     free precession with strong coupling, H = 2 pi sum nu Iz + 2 pi sum J I.I;
 *  6, 7  detection with weak / strong coupling: s(t) = exp(-i phi_rx) Tr(rho(t) F+)
 *        exp(-pi damping t) 4/2^n (damping = line width in Hz; one spin after a 90 degree pulse
 *        starts at amplitude 1), nbPoints samples every stepX;
 *        the signal goes to the caller's setReal([D)V and setImag([D)V and the sequence ends.
 * nbSignalsPerSimulation and multi (= 4^n) are not needed: one call gives one signal.
 */
#include <jni.h>
#include <complex.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <lapacke.h>

typedef double complex cplx;

#define SEGMENTS 256

/* Iz of spin k in basis state a */
static double mz(int a, int k)
{
    return (a >> k & 1) ? -0.5 : 0.5;
}

/* C = A B */
static void mul(int n, const cplx *A, const cplx *B, cplx *C)
{
    int i, j, k;
    memset(C, 0, sizeof(cplx) * n * n);
    for (i = 0; i < n; i++)
        for (k = 0; k < n; k++) {
            cplx a = A[i * n + k];
            if (a == 0)
                continue;
            for (j = 0; j < n; j++)
                C[i * n + j] += a * B[k * n + j];
        }
}

/* rho -> U rho U^H */
static void sandwich(int n, const cplx *U, cplx *rho, cplx *tmp)
{
    int i, j, k;
    mul(n, U, rho, tmp);
    for (i = 0; i < n; i++)
        for (j = 0; j < n; j++) {
            cplx s = 0;
            for (k = 0; k < n; k++)
                s += tmp[i * n + k] * conj(U[j * n + k]);
            rho[i * n + j] = s;
        }
}

/* Eigenvectors of the Hermitian H into V (columns), eigenvalues into w */
static void eigen(int n, const cplx *H, cplx *V, double *w)
{
    memcpy(V, H, sizeof(cplx) * n * n);
    LAPACKE_zheev(LAPACK_ROW_MAJOR, 'V', 'U', n, V, n, w);
}

/* U = exp(-i H t) from the eigen decomposition V, w */
static void propagator(int n, const cplx *V, const double *w, double t, cplx *U)
{
    int i, j, k;
    for (i = 0; i < n; i++)
        for (j = 0; j < n; j++) {
            cplx s = 0;
            for (k = 0; k < n; k++)
                s += V[i * n + k] * cexp(-I * w[k] * t) * conj(V[j * n + k]);
            U[i * n + j] = s;
        }
}

/* Diagonal of the weak-coupling Hamiltonian (rad/s), offsets nu from the frame */
static void weakEnergies(int nb, int n, const double *nu, double **J, double *E)
{
    int a, k, l;
    for (a = 0; a < n; a++) {
        double e = 0;
        for (k = 0; k < nb; k++) {
            e += nu[k] * mz(a, k);
            for (l = k + 1; l < nb; l++)
                e += J[k][l] * mz(a, k) * mz(a, l);
        }
        E[a] = 2 * M_PI * e;
    }
}

/* Full Hamiltonian with the strong coupling term J (Ix Ix + Iy Iy + Iz Iz), rad/s */
static void strongHamiltonian(int nb, int n, const double *nu, double **J, cplx *H)
{
    int a, k, l;
    double *E = malloc(sizeof(double) * n);
    weakEnergies(nb, n, nu, J, E);
    memset(H, 0, sizeof(cplx) * n * n);
    for (a = 0; a < n; a++) {
        H[a * n + a] = E[a];
        /* flip-flop term (I+ I- + I- I+)/2 between states differing in spins k and l */
        for (k = 0; k < nb; k++)
            for (l = k + 1; l < nb; l++)
                if ((a >> k & 1) != (a >> l & 1))
                    H[a * n + (a ^ (1 << k) ^ (1 << l))] += 2 * M_PI * J[k][l] * 0.5;
    }
    free(E);
}

/* rho_ab -> rho_ab exp(-i (E_a - E_b) t) */
static void evolveDiagonal(int n, const double *E, double t, cplx *rho)
{
    int a, b;
    for (a = 0; a < n; a++)
        for (b = 0; b < n; b++)
            rho[a * n + b] *= cexp(-I * (E[a] - E[b]) * t);
}

/* Hard pulse: R is the Kronecker product of the one-spin rotations */
static void hardPulse(int nb, int n, double theta, double phi, cplx *rho, cplx *U, cplx *tmp)
{
    cplx r[2][2];
    int a, b, k;
    r[0][0] = r[1][1] = cos(theta / 2);
    r[0][1] = -I * sin(theta / 2) * cexp(-I * phi);
    r[1][0] = -I * sin(theta / 2) * cexp(I * phi);
    for (a = 0; a < n; a++)
        for (b = 0; b < n; b++) {
            cplx p = 1;
            for (k = 0; k < nb; k++)
                p *= r[a >> k & 1][b >> k & 1];
            U[a * n + b] = p;
        }
    sandwich(n, U, rho, tmp);
}

/* Path of selform.txt in the working directory of the program that seqWin belongs to */
static void selformPath(JNIEnv *env, jobject seqWin, char *path, size_t size)
{
    jobject m = (*env)->GetObjectField(env, seqWin,
        (*env)->GetFieldID(env, (*env)->GetObjectClass(env, seqWin), "mrui", "Lmrui/Mrui;"));
    jobject o = (*env)->GetObjectField(env, m,
        (*env)->GetFieldID(env, (*env)->GetObjectClass(env, m), "options", "Lmrui/Options;"));
    jstring d = (*env)->CallObjectMethod(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o),
        "getWorkingDirPath", "()Ljava/lang/String;"));
    const char *dir = (*env)->GetStringUTFChars(env, d, NULL);
    snprintf(path, size, "%s/selform.txt", dir);
    (*env)->ReleaseStringUTFChars(env, d, dir);
}

/* The pulse shape, nbSeg samples; returns nbSeg (the table length for the table shape) */
static int shape(int form, const char *table, double **amp)
{
    int s, nbSeg = SEGMENTS;
    if (form == 3) {
        FILE *f = fopen(table, "r");
        char line[512];
        int size = 0;
        nbSeg = 0;
        *amp = NULL;
        while (f && fgets(line, sizeof line, f)) {
            double v;
            char *end;
            v = strtod(line, &end);
            if (end == line)
                continue;
            if (nbSeg == size) {
                size = size ? 2 * size : 256;
                *amp = realloc(*amp, sizeof(double) * size);
            }
            (*amp)[nbSeg++] = v;
        }
        if (f)
            fclose(f);
        if (nbSeg > 0)
            return nbSeg;
        /* no table: a rectangle */
        free(*amp);
        nbSeg = SEGMENTS;
        form = 1;
    }
    *amp = malloc(sizeof(double) * nbSeg);
    for (s = 0; s < nbSeg; s++) {
        double x = (s + 0.5) / nbSeg - 0.5; /* time from the centre over the duration */
        if (form == 0)
            (*amp)[s] = exp(-0.5 * (x / 0.15) * (x / 0.15));
        else if (form == 2)
            (*amp)[s] = x == 0 ? 1 : sin(5 * M_PI * x) / (5 * M_PI * x);
        else
            (*amp)[s] = 1;
    }
    return nbSeg;
}

/* Selective pulse of the given form, duration T (s), angle theta and phase phi (rad) at nuRf */
static void selectivePulse(int nb, int n, const double *nu, double **J, int form, const char *table,
                           double T, double theta, double phi, double nuRf, cplx *rho, cplx *U, cplx *tmp)
{
    double *amp, sum = 0, dt, w1, *E = malloc(sizeof(double) * n), *off = malloc(sizeof(double) * nb);
    double *w = malloc(sizeof(double) * n);
    cplx *H = malloc(sizeof(cplx) * n * n), *V = malloc(sizeof(cplx) * n * n);
    cplx *Us = malloc(sizeof(cplx) * n * n), *acc = malloc(sizeof(cplx) * n * n);
    int nbSeg = shape(form, table, &amp), s, a, k;

    for (k = 0; k < nb; k++)
        off[k] = nu[k] - nuRf;
    weakEnergies(nb, n, off, J, E);
    for (s = 0; s < nbSeg; s++)
        sum += amp[s];
    dt = T / nbSeg;
    w1 = theta / (sum * dt);

    /* U = U_last ... U_1 */
    memset(U, 0, sizeof(cplx) * n * n);
    for (a = 0; a < n; a++)
        U[a * n + a] = 1;
    for (s = 0; s < nbSeg; s++) {
        memset(H, 0, sizeof(cplx) * n * n);
        for (a = 0; a < n; a++) {
            H[a * n + a] = E[a];
            for (k = 0; k < nb; k++)
                if (!(a >> k & 1)) {
                    int b = a | 1 << k;
                    H[a * n + b] = w1 * amp[s] * 0.5 * cexp(-I * phi);
                    H[b * n + a] = w1 * amp[s] * 0.5 * cexp(I * phi);
                }
        }
        eigen(n, H, V, w);
        propagator(n, V, w, dt, Us);
        mul(n, Us, U, acc);
        memcpy(U, acc, sizeof(cplx) * n * n);
    }
    sandwich(n, U, rho, tmp);

    /* back from the frame turning at nuRf: rotation exp(-i 2 pi nuRf T Fz) */
    for (a = 0; a < n; a++)
        E[a] = 0;
    for (a = 0; a < n; a++)
        for (k = 0; k < nb; k++)
            E[a] += 2 * M_PI * nuRf * mz(a, k);
    evolveDiagonal(n, E, T, rho);

    free(amp); free(E); free(off); free(w); free(H); free(V); free(Us); free(acc);
}

/*
 * s(t_j) = exp(-i phiRx) sum_ab rho'_ab exp(-i (w_a - w_b) t_j) F+'_ba exp(-pi damping t_j), where
 * ' is the eigenbasis V of the Hamiltonian (V NULL: the product basis, w the diagonal).
 */
static void detect(int nb, int n, const cplx *rho, const cplx *V, const double *w, int nbPoints,
                   double dt, double damping, double phiRx, double *re, double *im, cplx *tmp)
{
    cplx *Fp = calloc((size_t)n * n, sizeof(cplx)), *rp = malloc(sizeof(cplx) * n * n);
    cplx *fp = malloc(sizeof(cplx) * n * n);
    cplx *sig = calloc(nbPoints, sizeof(cplx));
    double decay = exp(-M_PI * damping * dt);
    int a, b, k, j;

    /* F+ = sum I+_k: <a|I+_k|b> = 1 when b is a with spin k turned from alpha to beta */
    for (a = 0; a < n; a++)
        for (k = 0; k < nb; k++)
            if (!(a >> k & 1))
                Fp[a * n + (a | 1 << k)] = 1;
    if (V) {
        /* rp = V^H rho V, fp = V^H F+ V */
        mul(n, rho, V, tmp);
        for (a = 0; a < n; a++)
            for (b = 0; b < n; b++) {
                cplx s = 0;
                for (k = 0; k < n; k++)
                    s += conj(V[k * n + a]) * tmp[k * n + b];
                rp[a * n + b] = s;
            }
        mul(n, Fp, V, tmp);
        for (a = 0; a < n; a++)
            for (b = 0; b < n; b++) {
                cplx s = 0;
                for (k = 0; k < n; k++)
                    s += conj(V[k * n + a]) * tmp[k * n + b];
                fp[a * n + b] = s;
            }
    } else {
        memcpy(rp, rho, sizeof(cplx) * n * n);
        memcpy(fp, Fp, sizeof(cplx) * n * n);
    }

    for (a = 0; a < n; a++)
        for (b = 0; b < n; b++) {
            cplx c = rp[a * n + b] * fp[b * n + a] * cexp(-I * phiRx) * 4.0 / n;
            cplx step = cexp(-I * (w[a] - w[b]) * dt) * decay;
            if (cabs(c) < 1e-14)
                continue;
            for (j = 0; j < nbPoints; j++) {
                sig[j] += c;
                c *= step;
            }
        }
    for (j = 0; j < nbPoints; j++) {
        re[j] = creal(sig[j]);
        im[j] = cimag(sig[j]);
    }
    free(Fp); free(rp); free(fp); free(sig);
}

JNIEXPORT void JNICALL Java_mrui_simBch_SeqWin_getSimulationSignal(
    JNIEnv *env, jobject obj, jint nbSpins, jdoubleArray jShifts, jobjectArray jCoupling,
    jint nbPoints, jdouble stepX, jobjectArray jSequence, jint multi, jint nbSignalsPerSimulation,
    jint sequenceLength, jdouble damping, jdoubleArray jNuRf, jintArray jOsamp)
{
    int nb = nbSpins, n = 1 << nb, a, k, row;
    double *nu = malloc(sizeof(double) * nb), *nuRf = malloc(sizeof(double) * sequenceLength);
    double **J = malloc(sizeof(double *) * nb);
    double *E = malloc(sizeof(double) * n), *w = malloc(sizeof(double) * n);
    double *re = calloc(nbPoints, sizeof(double)), *im = calloc(nbPoints, sizeof(double));
    cplx *rho = calloc((size_t)n * n, sizeof(cplx)), *U = malloc(sizeof(cplx) * n * n);
    cplx *tmp = malloc(sizeof(cplx) * n * n), *H = malloc(sizeof(cplx) * n * n);
    cplx *V = malloc(sizeof(cplx) * n * n);
    jint *osamp = malloc(sizeof(jint) * (nb > 0 ? nb : 1));
    jclass cls;
    jdoubleArray out;

    (void)multi;
    (void)nbSignalsPerSimulation;
    (*env)->GetDoubleArrayRegion(env, jShifts, 0, nb, nu);
    (*env)->GetDoubleArrayRegion(env, jNuRf, 0, sequenceLength, nuRf);
    (*env)->GetIntArrayRegion(env, jOsamp, 0, nb, osamp);
    for (k = 0; k < nb; k++) {
        jdoubleArray r = (*env)->GetObjectArrayElement(env, jCoupling, k);
        J[k] = malloc(sizeof(double) * nb);
        (*env)->GetDoubleArrayRegion(env, r, 0, nb, J[k]);
        (*env)->DeleteLocalRef(env, r);
    }

    /* rho0 = sum Osamp_k Iz_k */
    for (a = 0; a < n; a++)
        for (k = 0; k < nb; k++)
            rho[a * n + a] += osamp[k] * mz(a, k);

    weakEnergies(nb, n, nu, J, E);
    for (row = 0; row < sequenceLength; row++) {
        double s[4];
        jdoubleArray r = (*env)->GetObjectArrayElement(env, jSequence, row);
        int code;
        double T, theta, phi;
        (*env)->GetDoubleArrayRegion(env, r, 0, 4, s);
        (*env)->DeleteLocalRef(env, r);
        code = (int)s[0];
        T = s[1] / 1000.0;
        theta = s[2] * M_PI / 180.0;
        phi = s[3] * M_PI / 180.0;

        if (code == 1)
            hardPulse(nb, n, theta, phi, rho, U, tmp);
        else if (code >= 20 && code <= 23) {
            char table[4096] = "";
            if (code == 23)
                selformPath(env, obj, table, sizeof table);
            if (T > 0)
                selectivePulse(nb, n, nu, J, code - 20, table, T, theta, phi, nuRf[row], rho, U, tmp);
            else
                hardPulse(nb, n, theta, phi, rho, U, tmp);
        } else if (code == 3)
            evolveDiagonal(n, E, T, rho);
        else if (code == 4) {
            evolveDiagonal(n, E, T / 2, rho);
            hardPulse(nb, n, theta, phi, rho, U, tmp);
            evolveDiagonal(n, E, T / 2, rho);
        } else if (code == 5) {
            strongHamiltonian(nb, n, nu, J, H);
            eigen(n, H, V, w);
            propagator(n, V, w, T, U);
            sandwich(n, U, rho, tmp);
        } else if (code == 6) {
            detect(nb, n, rho, NULL, E, nbPoints, stepX, damping, phi, re, im, tmp);
            break;
        } else if (code == 7) {
            strongHamiltonian(nb, n, nu, J, H);
            eigen(n, H, V, w);
            detect(nb, n, rho, V, w, nbPoints, stepX, damping, phi, re, im, tmp);
            break;
        }
    }

    cls = (*env)->GetObjectClass(env, obj);
    out = (*env)->NewDoubleArray(env, nbPoints);
    (*env)->SetDoubleArrayRegion(env, out, 0, nbPoints, re);
    (*env)->CallVoidMethod(env, obj, (*env)->GetMethodID(env, cls, "setReal", "([D)V"), out);
    out = (*env)->NewDoubleArray(env, nbPoints);
    (*env)->SetDoubleArrayRegion(env, out, 0, nbPoints, im);
    (*env)->CallVoidMethod(env, obj, (*env)->GetMethodID(env, cls, "setImag", "([D)V"), out);

    for (k = 0; k < nb; k++)
        free(J[k]);
    free(J); free(nu); free(nuRf); free(E); free(w); free(re); free(im);
    free(rho); free(U); free(tmp); free(H); free(V); free(osamp);
}
