/*
 * JNI library "questQuantitation" behind mrui.quantitation.quest.view.Quest: the QUEST fit of a
 * basis set of n metabolite signals b_m to one signal y over the samples firstPoint-1..lastPoint-1,
 *   y[k] = sum_m a_m e^{i (Phi0 + phi_m)} e^{i 2 pi f_m t} E_m(t) b_m[k],  t = T0 + (k - nbPointLeft) dt,
 * the model Quest.calculateResFID rebuilds: t, dt, T0 in ms, f in kHz, phases in degrees, and
 * E_m = e^{-d_m t} (Lorentzian) or e^{-d_m t^2} (Gaussian: shapes 1 and 3) from the echo top on,
 * e^{+de_m t} or e^{+de_m t^2} before it (k < nbPointLeft). When T0 is estimated the basis is
 * rebuilt at each t from the peak parameters (Peak.getSignal), one group of peaks per metabolite.
 * Priors per parameter kind, column [m][0]: 0 free, 2 tied (value times the parameter of the
 * 1-based reference [m][1]), 4 soft (amplitude ratio in [ampLo_m, ampHi_m], frequency difference
 * in [freqLo_m, freqHi_m]), -2 for the phase: no individual phase.
 * Method: bounded non-linear least squares with cminpack's lmder (bounds by a change of variable),
 * amplitudes started by complex linear least squares (LAPACKE zgels), Cramer-Rao errors
 * sigma^2 (J^T J)^-1 at the solution (pseudo-inverse by LAPACKE dsyev), sigma^2 from the residual.
 * sel, iwbeg, iwend and noise_g are accepted and not used.
 */
#include <complex.h>
#include <lapacke.h>
#include <cminpack-1/cminpack.h>
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "mrui_quantitation_quest_view_Quest.h"

#define NK 5                   /* parameter kinds per metabolite, in the order of Java's priors */
enum { K_AMP, K_DAMP, K_DAMPE, K_FREQ, K_PHAS };
enum { S_FIXED, S_FREE, S_TIED, S_RATIO, S_DIFF };   /* how a slot gets its value */
enum { TR_NONE, TR_SIN, TR_LO, TR_HI };              /* change of variable of a free parameter */
#define BIG 1e30               /* bounds beyond this count as none */
#define PI 3.14159265358979323846
#define DEG (PI / 180.0)

/* Inputs of one fit, in the units Quest passes. */
typedef struct {
    int n, N, first, last, nbLeft;
    const double *br, *bi;      /* basis, n x N */
    const double *yr, *yi;      /* signal, N */
    const int *type[NK], *ref[NK];     /* prior type and 1-based reference per kind, n each */
    const double *val[NK], *lo[NK], *hi[NK];
    const double *start[NK];    /* starting values (amplitude <= 0: not given) */
    const int *shape;
    int optPhi0, optT0;
    double phi0, phi0Lo, phi0Hi, t0, t0Lo, t0Hi, dt;
    const double *peaks;        /* 7 x nP, or NULL */
    int nP;
    const int *group;           /* peaks per metabolite */
} QuestIn;

/* Results: amplitudes, dampings, extra dampings, total phases (deg), frequencies, their
 * standard deviations, the (4n)^2 covariance (frequency, phase, amplitude, damping), T0, Phi0. */
typedef struct {
    double *v[NK], *e[NK], *cov;
    double T0, Phi0, eT0, ePhi0;
    int iter;
} QuestOut;

/* Working state of the fit. Slots: NK*n per-metabolite quantities (slot k*n+m), then Phi0, T0. */
typedef struct {
    const QuestIn *in;
    int n, M, nq, np, sPhi0, sT0;
    double scale, bs;           /* fitted amplitudes are a*scale; basis divided by bs */
    double *yr, *yi;            /* window of the signal divided by ys */
    int *gauss, *grp0;
    int *stype, *sref, *sfree, *order;
    double *sval;               /* fixed value or tie factor */
    int *pslot, *ptr;
    double *plo, *phi;
    double *q, *G;              /* slot values and d(slot)/d(theta), nq x np */
    double *theta, *dth;
    double complex *D;          /* d(model)/d(slot) at one point */
} Fit;

static double wrap(double deg)
{
    return deg - 360.0 * floor((deg + 180.0) / 360.0);
}

/* Slot values and their derivatives with respect to the free parameters. */
static void resolve(Fit *f, const double *theta)
{
    int np = f->np;
    for (int i = 0; i < f->nq; i++) {
        int s = f->order[i], r = f->sref[s], j = f->sfree[s];
        double *g = f->G + (size_t)s * np;
        const double *gr = r >= 0 ? f->G + (size_t)r * np : NULL;
        memset(g, 0, sizeof(double) * np);
        switch (f->stype[s]) {
        case S_FIXED:
            f->q[s] = f->sval[s];
            break;
        case S_FREE:
            f->q[s] = theta[j];
            g[j] = 1.0;
            break;
        case S_TIED:
            f->q[s] = f->sval[s] * f->q[r];
            for (int c = 0; c < np; c++) g[c] = f->sval[s] * gr[c];
            break;
        case S_RATIO:
            f->q[s] = theta[j] * f->q[r];
            for (int c = 0; c < np; c++) g[c] = theta[j] * gr[c];
            g[j] += f->q[r];
            break;
        case S_DIFF:
            f->q[s] = f->q[r] + theta[j];
            for (int c = 0; c < np; c++) g[c] = gr[c];
            g[j] += 1.0;
            break;
        }
    }
}

/* Basis of metabolite m at t (ms) from its peaks, divided by bs; dB gets d/dt (per ms). */
static double complex peakBasis(const Fit *f, int m, double t, double complex *dB)
{
    const QuestIn *in = f->in;
    const double *P = in->peaks;
    int nP = in->nP;
    double tau = t / 1000.0;
    double complex b = 0, d = 0;
    for (int p = f->grp0[m]; p < f->grp0[m] + in->group[m]; p++) {
        double rate = -P[3 * nP + p], g = P[4 * nP + p];
        if (in->nbLeft > 0 && tau < 0) {
            rate = P[3 * nP + p];
            g = P[6 * nP + p];
        }
        double ex = rate * tau - g * g * tau * tau;
        double complex term = P[nP + p] * exp(ex > 700 ? 700 : ex)
                              * cexp(I * (P[p] * DEG + 2 * PI * P[2 * nP + p] * tau));
        b += term;
        d += term * (I * 2 * PI * P[2 * nP + p] + rate - 2 * g * g * tau);
    }
    if (dB) *dB = d / 1000.0 / f->bs;
    return b / f->bs;
}

/*
 * Model minus signal at theta into fvec (2M: real parts, then imaginary parts), and, if jac is
 * given, its derivatives with respect to theta (column-major, leading dimension ldj).
 */
static void evaluate(Fit *f, const double *theta, double *fvec, double *jac, int ldj)
{
    const QuestIn *in = f->in;
    int n = f->n, M = f->M, np = f->np;
    resolve(f, theta);
    const double *q = f->q;
    double T0 = q[f->sT0], Phi0 = q[f->sPhi0];
    if (jac)
        for (int j = 0; j < np; j++) memset(jac + (size_t)ldj * j, 0, sizeof(double) * 2 * M);
    for (int k = 0; k < M; k++) {
        int idx = in->first + k;
        double t = T0 + (idx - in->nbLeft) * in->dt;
        int left = idx < in->nbLeft;
        double complex y = 0, dT0 = 0, dPhi0 = 0;
        for (int m = 0; m < n; m++) {
            double complex b, db = 0;
            if (in->optT0) b = peakBasis(f, m, t, jac ? &db : NULL);
            else b = (in->br[(size_t)m * in->N + idx] + I * in->bi[(size_t)m * in->N + idx]) / f->bs;
            double a = q[K_AMP * n + m], fr = q[K_FREQ * n + m];
            double x = f->gauss[m] ? t * t : t, dx = f->gauss[m] ? 2 * t : 1;
            double rate = left ? q[K_DAMPE * n + m] : -q[K_DAMP * n + m];
            double ex = rate * x;
            double complex rot = exp(ex > 700 ? 700 : ex)
                                 * cexp(I * ((Phi0 + q[K_PHAS * n + m]) * DEG + 2 * PI * fr * t));
            double complex u = rot * b, A = a * u;
            y += A;
            if (jac) {
                f->D[K_AMP * n + m] = u;
                f->D[K_DAMP * n + m] = left ? 0 : -x * A;
                f->D[K_DAMPE * n + m] = left ? x * A : 0;
                f->D[K_FREQ * n + m] = I * 2 * PI * t * A;
                f->D[K_PHAS * n + m] = I * DEG * A;
                dPhi0 += I * DEG * A;
                dT0 += A * (I * 2 * PI * fr + rate * dx) + a * rot * db;
            }
        }
        if (fvec) {
            fvec[k] = creal(y) - f->yr[k];
            fvec[M + k] = cimag(y) - f->yi[k];
        }
        if (jac) {
            f->D[f->sPhi0] = dPhi0;
            f->D[f->sT0] = dT0;
            for (int s = 0; s < f->nq; s++) {
                if (f->D[s] == 0) continue;
                const double *g = f->G + (size_t)s * np;
                for (int j = 0; j < np; j++) {
                    if (g[j] == 0) continue;
                    jac[k + (size_t)ldj * j] += creal(f->D[s]) * g[j];
                    jac[M + k + (size_t)ldj * j] += cimag(f->D[s]) * g[j];
                }
            }
        }
    }
}

/* theta from the fitted variable u, and dtheta/du */
static void toTheta(Fit *f, const double *u)
{
    for (int j = 0; j < f->np; j++) {
        double lo = f->plo[j], hi = f->phi[j], r;
        switch (f->ptr[j]) {
        case TR_SIN:
            f->theta[j] = lo + (hi - lo) * (1 + sin(u[j])) / 2;
            f->dth[j] = (hi - lo) * cos(u[j]) / 2;
            break;
        case TR_LO:
            r = sqrt(1 + u[j] * u[j]);
            f->theta[j] = lo - 1 + r;
            f->dth[j] = u[j] / r;
            break;
        case TR_HI:
            r = sqrt(1 + u[j] * u[j]);
            f->theta[j] = hi + 1 - r;
            f->dth[j] = -u[j] / r;
            break;
        default:
            f->theta[j] = u[j];
            f->dth[j] = 1;
        }
    }
}

/* u from theta, kept off the bounds where the change of variable has no slope */
static double toU(const Fit *f, int j, double th)
{
    double lo = f->plo[j], hi = f->phi[j], s, d;
    switch (f->ptr[j]) {
    case TR_SIN:
        s = 2 * (th - lo) / (hi - lo) - 1;
        if (!(s > -0.98)) s = -0.98;
        if (s > 0.98) s = 0.98;
        return asin(s);
    case TR_LO:
    case TR_HI:
        d = f->ptr[j] == TR_LO ? th - lo : hi - th;
        if (!(d > 1e-3)) d = 1e-3;
        return sqrt((d + 1) * (d + 1) - 1);
    default:
        return th;
    }
}

static int lmFcn(void *p, int m, int np, const double *u, double *fvec, double *fjac, int ldfjac,
                 int iflag)
{
    Fit *f = p;
    (void)m;
    (void)np;
    toTheta(f, u);
    if (iflag == 1) {
        evaluate(f, f->theta, fvec, NULL, 0);
    } else if (iflag == 2) {
        evaluate(f, f->theta, NULL, fjac, ldfjac);
        for (int j = 0; j < f->np; j++)
            for (int k = 0; k < 2 * f->M; k++) fjac[k + (size_t)ldfjac * j] *= f->dth[j];
    }
    return 0;
}

/* Adds a free parameter for slot s with bounds lo..hi; phases spanning a full turn wrap. */
static void addFree(Fit *f, int s, int type, double lo, double hi, int phase)
{
    int j = f->np++;
    if (lo > hi) {
        double t = lo;
        lo = hi;
        hi = t;
    }
    f->stype[s] = type;
    f->sfree[s] = j;
    f->pslot[j] = s;
    f->plo[j] = lo;
    f->phi[j] = hi;
    if (phase && hi - lo >= 360.0) f->ptr[j] = TR_NONE;
    else if (lo > -BIG && hi < BIG) f->ptr[j] = TR_SIN;
    else if (lo > -BIG) f->ptr[j] = TR_LO;
    else if (hi < BIG) f->ptr[j] = TR_HI;
    else f->ptr[j] = TR_NONE;
}

/* Starting amplitudes (and phases) by complex linear least squares at the starting values of the
 * other parameters; theta holds the starting values and is updated. Returns -1 on failure. */
static int startAmplitudes(Fit *f, double *theta)
{
    const QuestIn *in = f->in;
    int n = f->n, M = f->M;
    double complex *A = malloc(sizeof(double complex) * (size_t)M * n);
    double complex *b = malloc(sizeof(double complex) * (size_t)(M > n ? M : n));
    if (!A || !b) {
        free(A);
        free(b);
        return -1;
    }
    resolve(f, theta);
    double T0 = f->q[f->sT0], Phi0 = f->q[f->sPhi0];
    for (int k = 0; k < M; k++) {
        int idx = in->first + k;
        double t = T0 + (idx - in->nbLeft) * in->dt;
        int left = idx < in->nbLeft;
        for (int m = 0; m < n; m++) {
            double complex bb = in->optT0 ? peakBasis(f, m, t, NULL)
                : (in->br[(size_t)m * in->N + idx] + I * in->bi[(size_t)m * in->N + idx]) / f->bs;
            double x = f->gauss[m] ? t * t : t;
            double ex = (left ? f->q[K_DAMPE * n + m] : -f->q[K_DAMP * n + m]) * x;
            A[k + (size_t)M * m] = exp(ex > 700 ? 700 : ex) * bb
                * cexp(I * ((Phi0 + f->q[K_PHAS * n + m]) * DEG + 2 * PI * f->q[K_FREQ * n + m] * t));
        }
        b[k] = f->yr[k] + I * f->yi[k];
    }
    int info = LAPACKE_zgels(LAPACK_COL_MAJOR, 'N', M, n, 1, A, M, b, M > n ? M : n);
    free(A);
    if (info != 0) {
        free(b);
        return -1;
    }
    /* phase of the metabolites without their own phase: moves Phi0 when it is estimated */
    double complex sum = 0;
    for (int m = 0; m < n; m++)
        if (f->stype[K_PHAS * n + m] != S_FREE) sum += cabs(b[m]) * b[m];
    double rot = 0;
    if (f->stype[f->sPhi0] == S_FREE && sum != 0) {
        rot = carg(sum) / DEG;
        theta[f->sfree[f->sPhi0]] = wrap(f->q[f->sPhi0] + rot);
    }
    double amax = 0, *a = malloc(sizeof(double) * n);
    if (!a) {
        free(b);
        return -1;
    }
    for (int m = 0; m < n; m++) {
        int sp = K_PHAS * n + m;
        if (f->stype[sp] == S_FREE) {
            a[m] = cabs(b[m]);
            theta[f->sfree[sp]] = wrap(f->q[sp] + carg(b[m]) / DEG);
        } else {
            a[m] = creal(b[m] * cexp(-I * rot * DEG));
        }
        if (cabs(b[m]) > amax) amax = cabs(b[m]);
    }
    for (int m = 0; m < n; m++)
        if (a[m] < 1e-3 * amax) a[m] = 1e-3 * amax;
    for (int m = 0; m < n; m++) {
        int s = K_AMP * n + m;
        if (f->stype[s] == S_FREE) theta[f->sfree[s]] = a[m];
        else if (f->stype[s] == S_RATIO && a[f->sref[s] - K_AMP * n] > 0)
            theta[f->sfree[s]] = a[m] / a[f->sref[s] - K_AMP * n];
    }
    free(a);
    free(b);
    return 0;
}

/* Covariance of the outputs from the Jacobian at theta; fills out->e, out->cov, eT0, ePhi0. */
static int errors(Fit *f, const double *fvec, QuestOut *out)
{
    int n = f->n, M = f->M, np = f->np, no = NK * n + 2, rc = -1;
    double *J = malloc(sizeof(double) * 2 * (size_t)M * (np ? np : 1));
    double *F = calloc((size_t)np * np + 1, sizeof(double));
    double *w = malloc(sizeof(double) * (np + 1));
    double *C = calloc((size_t)np * np + 1, sizeof(double));
    double *H = calloc((size_t)no * (np + 1), sizeof(double));
    double *HC = calloc((size_t)no * (np + 1), sizeof(double));
    double *V = calloc((size_t)no * no, sizeof(double));
    if (!J || !F || !w || !C || !H || !HC || !V) goto done;
    evaluate(f, f->theta, NULL, J, 2 * M);
    double rss = 0;
    for (int k = 0; k < 2 * M; k++) rss += fvec[k] * fvec[k];
    double sigma2 = 2 * M > np ? rss / (2 * M - np) : 0;
    for (int a = 0; a < np; a++)
        for (int b = a; b < np; b++) {
            double s = 0;
            for (int k = 0; k < 2 * M; k++) s += J[k + (size_t)2 * M * a] * J[k + (size_t)2 * M * b];
            F[a * np + b] = F[b * np + a] = s;
        }
    if (np > 0 && LAPACKE_dsyev(LAPACK_ROW_MAJOR, 'V', 'U', np, F, np, w) != 0) goto done;
    /* pseudo-inverse: columns of F are the eigenvectors */
    double tol = np > 0 ? w[np - 1] * np * 1e-13 : 0;
    for (int e = 0; e < np; e++) {
        if (!(w[e] > tol)) continue;
        for (int a = 0; a < np; a++)
            for (int b = 0; b < np; b++) C[a * np + b] += sigma2 * F[a * np + e] * F[b * np + e] / w[e];
    }
    /* outputs: per metabolite frequency, total phase, amplitude, damping, extra damping; T0, Phi0 */
    for (int m = 0; m < n; m++) {
        static const int kind[5] = { K_FREQ, K_PHAS, K_AMP, K_DAMP, K_DAMPE };
        for (int h = 0; h < 5; h++) {
            const double *g = f->G + (size_t)(kind[h] * n + m) * np;
            double *row = H + (size_t)(5 * m + h) * np;
            for (int c = 0; c < np; c++) {
                row[c] = g[c];
                if (h == 1) row[c] += f->G[(size_t)f->sPhi0 * np + c];
                if (h == 2) row[c] /= f->scale;
            }
        }
    }
    memcpy(H + (size_t)5 * n * np, f->G + (size_t)f->sT0 * np, sizeof(double) * np);
    memcpy(H + (size_t)(5 * n + 1) * np, f->G + (size_t)f->sPhi0 * np, sizeof(double) * np);
    for (int r = 0; r < no; r++)
        for (int c = 0; c < np; c++) {
            double s = 0;
            for (int e = 0; e < np; e++) s += H[(size_t)r * np + e] * C[e * np + c];
            HC[(size_t)r * np + c] = s;
        }
    for (int r = 0; r < no; r++)
        for (int c = 0; c < no; c++) {
            double s = 0;
            for (int e = 0; e < np; e++) s += HC[(size_t)r * np + e] * H[(size_t)c * np + e];
            V[(size_t)r * no + c] = s;
        }
    for (int m = 0; m < n; m++) {
        static const int kind[5] = { K_FREQ, K_PHAS, K_AMP, K_DAMP, K_DAMPE };
        for (int h = 0; h < 5; h++) {
            double v = V[(size_t)(5 * m + h) * no + 5 * m + h];
            out->e[kind[h]][m] = sqrt(v > 0 ? v : 0);
        }
        for (int h = 0; h < 4; h++)
            for (int m2 = 0; m2 < n; m2++)
                for (int h2 = 0; h2 < 4; h2++)
                    out->cov[(size_t)(4 * m + h) * 4 * n + 4 * m2 + h2] = V[(size_t)(5 * m + h) * no + 5 * m2 + h2];
    }
    out->eT0 = sqrt(fmax(V[(size_t)5 * n * no + 5 * n], 0));
    out->ePhi0 = sqrt(fmax(V[(size_t)(5 * n + 1) * no + 5 * n + 1], 0));
    rc = 0;
done:
    free(J);
    free(F);
    free(w);
    free(C);
    free(H);
    free(HC);
    free(V);
    return rc;
}

/* The whole fit. Returns 0, or -1 with a message in err. */
static int questFit(const QuestIn *in, QuestOut *out, char *err, size_t errLen)
{
    int n = in->n, rc = -1;
    Fit F;
    Fit *f = &F;
    memset(f, 0, sizeof(F));
    double *u = NULL, *fvec = NULL, *fjac = NULL, *wa = NULL, *start = NULL;
    int *ipvt = NULL;
    if (n <= 0) {
        snprintf(err, errLen, "no metabolite to fit");
        return -1;
    }
    if (in->first < 0 || in->last >= in->N || in->first > in->last) {
        snprintf(err, errLen, "bad window %d..%d for %d points", in->first + 1, in->last + 1, in->N);
        return -1;
    }
    f->in = in;
    f->n = n;
    f->M = in->last - in->first + 1;
    f->nq = NK * n + 2;
    f->sPhi0 = NK * n;
    f->sT0 = NK * n + 1;
    int nq = f->nq;
    f->yr = malloc(sizeof(double) * f->M);
    f->yi = malloc(sizeof(double) * f->M);
    f->gauss = calloc(n, sizeof(int));
    f->grp0 = calloc(n, sizeof(int));
    f->stype = calloc(nq, sizeof(int));
    f->sref = malloc(sizeof(int) * nq);
    f->sfree = malloc(sizeof(int) * nq);
    f->order = malloc(sizeof(int) * nq);
    f->sval = calloc(nq, sizeof(double));
    f->pslot = malloc(sizeof(int) * nq);
    f->ptr = malloc(sizeof(int) * nq);
    f->plo = malloc(sizeof(double) * nq);
    f->phi = malloc(sizeof(double) * nq);
    f->q = calloc(nq, sizeof(double));
    f->G = calloc((size_t)nq * nq, sizeof(double));
    f->theta = calloc(nq, sizeof(double));
    f->dth = calloc(nq, sizeof(double));
    f->D = calloc(nq, sizeof(double complex));
    start = calloc(nq, sizeof(double));
    if (!f->yr || !f->yi || !f->gauss || !f->grp0 || !f->stype || !f->sref || !f->sfree
        || !f->order || !f->sval || !f->pslot || !f->ptr || !f->plo || !f->phi || !f->q || !f->G
        || !f->theta || !f->dth || !f->D || !start) {
        snprintf(err, errLen, "out of memory");
        goto done;
    }

    /* scales: signal and basis to about 1 */
    double ys = 0, bs = 0;
    for (int k = 0; k < f->M; k++) {
        double v = hypot(in->yr[in->first + k], in->yi[in->first + k]);
        if (v > ys) ys = v;
        for (int m = 0; m < n; m++) {
            size_t o = (size_t)m * in->N + in->first + k;
            v = hypot(in->br[o], in->bi[o]);
            if (v > bs) bs = v;
        }
    }
    if (!(ys > 0)) ys = 1;
    if (!(bs > 0)) bs = 1;
    f->bs = bs;
    f->scale = bs / ys;
    for (int k = 0; k < f->M; k++) {
        f->yr[k] = in->yr[in->first + k] / ys;
        f->yi[k] = in->yi[in->first + k] / ys;
    }
    for (int m = 0; m < n; m++) f->gauss[m] = in->shape[m] == 1 || in->shape[m] == 3;
    if (in->optT0) {
        int tot = 0;
        for (int m = 0; m < n; m++) {
            if (in->shape[m] == 2 || in->group[m] < 0) {
                snprintf(err, errLen, "T0 can not be estimated with a basis signal read from a file");
                goto done;
            }
            f->grp0[m] = tot;
            tot += in->group[m];
        }
        if (tot > in->nP) {
            snprintf(err, errLen, "the basis has more peaks (%d) than peak parameters (%d)", tot, in->nP);
            goto done;
        }
    }

    /* slots and free parameters */
    int dampeUsed = in->first < in->nbLeft;
    for (int k = 0; k < NK; k++)
        for (int m = 0; m < n; m++) {
            int s = k * n + m, type = in->type[k][m], r = in->ref[k][m] - 1;
            f->sref[s] = -1;
            f->sfree[s] = -1;
            double st = in->start[k][m];
            if (k == K_AMP) st *= f->scale;
            start[s] = st;
            if (k == K_PHAS && type == -2) {
                f->sval[s] = 0;
            } else if (k == K_DAMPE && !dampeUsed && type != 2) {
                double lo = fmin(in->lo[k][m], in->hi[k][m]), hi = fmax(in->lo[k][m], in->hi[k][m]);
                f->sval[s] = st < lo ? lo : st > hi ? hi : st;
            } else if (type == 2 || type == 4) {
                if (r < 0 || r >= n || r == m) {
                    snprintf(err, errLen, "bad prior reference %d for metabolite %d", r + 1, m + 1);
                    goto done;
                }
                f->sref[s] = k * n + r;
                if (type == 2) {
                    f->stype[s] = S_TIED;
                    f->sval[s] = in->val[k][m];
                } else if (k == K_AMP) {
                    addFree(f, s, S_RATIO, in->lo[k][m], in->hi[k][m], 0);
                } else if (k == K_FREQ) {
                    addFree(f, s, S_DIFF, in->lo[k][m], in->hi[k][m], 0);
                } else {
                    f->sref[s] = -1;
                    addFree(f, s, S_FREE, in->lo[k][m], in->hi[k][m], k == K_PHAS);
                }
            } else {
                double lo = in->lo[k][m], hi = in->hi[k][m];
                if (k == K_AMP) {
                    lo *= f->scale;
                    hi = hi < BIG ? hi * f->scale : hi;
                }
                addFree(f, s, S_FREE, lo, hi, k == K_PHAS);
            }
        }
    f->sref[f->sPhi0] = f->sref[f->sT0] = -1;
    f->sfree[f->sPhi0] = f->sfree[f->sT0] = -1;
    start[f->sPhi0] = f->sval[f->sPhi0] = in->phi0;
    start[f->sT0] = f->sval[f->sT0] = in->t0;
    if (in->optPhi0 == 1) addFree(f, f->sPhi0, S_FREE, in->phi0Lo, in->phi0Hi, 1);
    if (in->optT0 == 1) addFree(f, f->sT0, S_FREE, in->t0Lo, in->t0Hi, 0);
    int np = f->np;
    if (np == 0 || 2 * f->M <= np) {
        snprintf(err, errLen, "%d points can not fit %d parameters", f->M, np);
        goto done;
    }
    /* evaluation order: references first */
    {
        char *ready = calloc(nq, 1);
        int cnt = 0;
        if (!ready) {
            snprintf(err, errLen, "out of memory");
            goto done;
        }
        for (int pass = 0; pass <= nq && cnt < nq; pass++)
            for (int s = 0; s < nq; s++)
                if (!ready[s] && (f->sref[s] < 0 || ready[f->sref[s]])) {
                    ready[s] = 1;
                    f->order[cnt++] = s;
                }
        free(ready);
        if (cnt < nq) {
            snprintf(err, errLen, "the prior relations form a loop");
            goto done;
        }
    }

    /* starting values */
    int needLLS = 0;
    for (int j = 0; j < np; j++) {
        int s = f->pslot[j];
        double th = start[s];
        if (s == f->sPhi0 || s == f->sT0) {
            th = start[s];
        } else if (f->stype[s] == S_RATIO) {
            double ar = start[f->sref[s]];
            th = th > 0 && ar > 0 ? th / ar : 1;
        } else if (f->stype[s] == S_DIFF) {
            th = th - start[f->sref[s]];
        } else if (s / n == K_PHAS) {
            th = wrap(th - in->phi0);       /* the starting phase is the total one */
        }
        if (s < nq - 2 && s / n == K_AMP && !(start[s] > 0)) {
            needLLS = 1;
            th = 1;
        }
        f->theta[j] = th;
    }
    if (needLLS && startAmplitudes(f, f->theta) != 0) {
        for (int j = 0; j < np; j++)
            if (f->pslot[j] / n == K_AMP && f->pslot[j] < nq - 2) f->theta[j] = 1;
    }

    /* bounded Levenberg-Marquardt in u */
    int m2 = 2 * f->M, nfev = 0, njev = 0;
    u = malloc(sizeof(double) * np);
    fvec = malloc(sizeof(double) * m2);
    fjac = malloc(sizeof(double) * (size_t)m2 * np);
    wa = malloc(sizeof(double) * (6 * np + m2));
    ipvt = malloc(sizeof(int) * np);
    if (!u || !fvec || !fjac || !wa || !ipvt) {
        snprintf(err, errLen, "out of memory");
        goto done;
    }
    for (int j = 0; j < np; j++) u[j] = toU(f, j, f->theta[j]);
    int info = lmder(lmFcn, f, m2, np, u, fvec, fjac, m2, 1e-10, 1e-10, 0.0, 200 * (np + 1),
                     wa, 1, 100.0, 0, &nfev, &njev, ipvt, wa + np, wa + 2 * np, wa + 3 * np,
                     wa + 4 * np, wa + 5 * np);
    if (info <= 0) {
        snprintf(err, errLen, "the fit could not start (lmder info %d)", info);
        goto done;
    }
    toTheta(f, u);
    for (int j = 0; j < np; j++)
        if (f->ptr[j] == TR_NONE && (f->pslot[j] == f->sPhi0 || f->pslot[j] / n == K_PHAS))
            f->theta[j] = wrap(f->theta[j]);
    evaluate(f, f->theta, fvec, NULL, 0);

    for (int m = 0; m < n; m++) {
        out->v[K_AMP][m] = f->q[K_AMP * n + m] / f->scale;
        out->v[K_DAMP][m] = f->q[K_DAMP * n + m];
        out->v[K_DAMPE][m] = f->q[K_DAMPE * n + m];
        out->v[K_FREQ][m] = f->q[K_FREQ * n + m];
        out->v[K_PHAS][m] = wrap(f->q[K_PHAS * n + m] + f->q[f->sPhi0]);
    }
    out->T0 = f->q[f->sT0];
    out->Phi0 = f->sfree[f->sPhi0] >= 0 ? wrap(f->q[f->sPhi0]) : f->q[f->sPhi0];
    out->iter = njev;
    if (errors(f, fvec, out) != 0) {
        snprintf(err, errLen, "the Cramer-Rao bounds could not be computed");
        goto done;
    }
    rc = 0;
done:
    free(f->yr);
    free(f->yi);
    free(f->gauss);
    free(f->grp0);
    free(f->stype);
    free(f->sref);
    free(f->sfree);
    free(f->order);
    free(f->sval);
    free(f->pslot);
    free(f->ptr);
    free(f->plo);
    free(f->phi);
    free(f->q);
    free(f->G);
    free(f->theta);
    free(f->dth);
    free(f->D);
    free(start);
    free(u);
    free(fvec);
    free(fjac);
    free(wa);
    free(ipvt);
    return rc;
}

/* ---- JNI ---- */

/* Copies a double[rows][>=cols] into dst (rows x cols); -1 if it is shorter. */
static int getMatrix(JNIEnv *env, jobjectArray a, int rows, int cols, double *dst)
{
    if (a == NULL || (*env)->GetArrayLength(env, a) < rows) return -1;
    for (int r = 0; r < rows; r++) {
        jdoubleArray row = (*env)->GetObjectArrayElement(env, a, r);
        if (row == NULL || (*env)->GetArrayLength(env, row) < cols) return -1;
        (*env)->GetDoubleArrayRegion(env, row, 0, cols, dst + (size_t)r * cols);
        (*env)->DeleteLocalRef(env, row);
    }
    return 0;
}

/* Copies columns 0 and 1 of an int[rows][3] prior into type and ref. */
static int getPrior(JNIEnv *env, jobjectArray a, int rows, int *type, int *ref)
{
    if (a == NULL || (*env)->GetArrayLength(env, a) < rows) return -1;
    for (int r = 0; r < rows; r++) {
        jintArray row = (*env)->GetObjectArrayElement(env, a, r);
        jint v[2];
        if (row == NULL || (*env)->GetArrayLength(env, row) < 2) return -1;
        (*env)->GetIntArrayRegion(env, row, 0, 2, v);
        type[r] = v[0];
        ref[r] = v[1];
        (*env)->DeleteLocalRef(env, row);
    }
    return 0;
}

static int getDoubles(JNIEnv *env, jdoubleArray a, int n, double *dst)
{
    if (a == NULL || (*env)->GetArrayLength(env, a) < n) return -1;
    (*env)->GetDoubleArrayRegion(env, a, 0, n, dst);
    return 0;
}

static int getInts(JNIEnv *env, jintArray a, int n, int *dst)
{
    if (a == NULL || (*env)->GetArrayLength(env, a) < n) return -1;
    (*env)->GetIntArrayRegion(env, a, 0, n, dst);
    return 0;
}

static void callSetter(JNIEnv *env, jobject self, const char *name, const double *v, int n)
{
    jdoubleArray arr = (*env)->NewDoubleArray(env, n);
    if (arr == NULL) return;
    (*env)->SetDoubleArrayRegion(env, arr, 0, n, v);
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID mid = (*env)->GetMethodID(env, cls, name, "([D)V");
    if (mid != NULL) (*env)->CallVoidMethod(env, self, mid, arr);
    (*env)->DeleteLocalRef(env, arr);
    (*env)->DeleteLocalRef(env, cls);
}

static void setField(JNIEnv *env, jobject self, const char *name, double v)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID fid = (*env)->GetFieldID(env, cls, name, "D");
    if (fid != NULL) (*env)->SetDoubleField(env, self, fid, v);
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT jint JNICALL Java_mrui_quantitation_quest_view_Quest_questQuantitation(
    JNIEnv *env, jobject self, jint lastPoint, jint nbPointLeft, jint nbMet, jint firstPoint,
    jobjectArray signalsRe, jobjectArray signalsIm,
    jobjectArray ampPrior, jobjectArray dampPrior, jobjectArray dampePrior, jobjectArray freqPrior,
    jobjectArray phasePrior,
    jdoubleArray ampPriorValue, jdoubleArray dampPriorValue, jdoubleArray dampePriorValue,
    jdoubleArray freqPriorValue, jdoubleArray phasePriorValue,
    jint optiPhi0, jdouble phi0, jdouble phi0Lo, jdouble phi0Hi,
    jint opt0, jdouble t0, jdouble t0Lo, jdouble t0Hi, jintArray shapeE,
    jdoubleArray ampLo, jdoubleArray dampLo, jdoubleArray dampeLo, jdoubleArray freqLo,
    jdoubleArray phasLo, jdoubleArray ampHi, jdoubleArray dampHi, jdoubleArray dampeHi,
    jdoubleArray freqHi, jdoubleArray phasHi, jintArray iwbeg, jintArray iwend,
    jobjectArray signal, jdouble dt,
    jdoubleArray freqStart, jdoubleArray dampStart, jdoubleArray dampeStart, jdoubleArray phasStart,
    jdoubleArray ampStart, jdouble noise, jint sel, jobjectArray paramPeak, jint nP,
    jintArray infoCriGroup)
{
    (void)iwbeg;
    (void)iwend;
    (void)noise;
    (void)sel;
    int n = nbMet, N = 0, bad = 0;
    char err[256] = "";
    QuestIn in;
    QuestOut out;
    memset(&in, 0, sizeof(in));
    memset(&out, 0, sizeof(out));
    if (n <= 0 || signal == NULL || (*env)->GetArrayLength(env, signal) < 2) {
        snprintf(err, sizeof(err), "no metabolite or no signal");
        goto fail;
    }
    {
        jarray row = (*env)->GetObjectArrayElement(env, signal, 0);
        N = row ? (*env)->GetArrayLength(env, row) : 0;
    }
    /* one block: basis, signal, priors, bounds, starts, shapes, peaks, results */
    size_t nd = (size_t)2 * n * N + 2 * N + (size_t)NK * 4 * n + (size_t)NK * 2 * n + 16 * (size_t)n * n
                + (opt0 == 1 ? 7 * (size_t)(nP > 0 ? nP : 0) : 0);
    double *blk = calloc(nd + 1, sizeof(double));
    int *iblk = calloc((size_t)NK * 2 * n + 2 * n + 1, sizeof(int));
    if (!blk || !iblk) {
        free(blk);
        free(iblk);
        snprintf(err, sizeof(err), "out of memory");
        goto fail;
    }
    double *p = blk;
    int *ip = iblk;
    double *br = p; p += (size_t)n * N;
    double *bi = p; p += (size_t)n * N;
    double *yy = p; p += 2 * (size_t)N;
    bad |= getMatrix(env, signalsRe, n, N, br) | getMatrix(env, signalsIm, n, N, bi)
           | getMatrix(env, signal, 2, N, yy);
    jobjectArray priors[NK] = { ampPrior, dampPrior, dampePrior, freqPrior, phasePrior };
    jdoubleArray vals[NK] = { ampPriorValue, dampPriorValue, dampePriorValue, freqPriorValue, phasePriorValue };
    jdoubleArray los[NK] = { ampLo, dampLo, dampeLo, freqLo, phasLo };
    jdoubleArray his[NK] = { ampHi, dampHi, dampeHi, freqHi, phasHi };
    jdoubleArray starts[NK] = { ampStart, dampStart, dampeStart, freqStart, phasStart };
    for (int k = 0; k < NK; k++) {
        int *type = ip, *ref = ip + n;
        ip += 2 * n;
        double *v = p, *lo = p + n, *hi = p + 2 * n, *st = p + 3 * n;
        p += 4 * n;
        bad |= getPrior(env, priors[k], n, type, ref) | getDoubles(env, vals[k], n, v)
               | getDoubles(env, los[k], n, lo) | getDoubles(env, his[k], n, hi)
               | getDoubles(env, starts[k], n, st);
        in.type[k] = type;
        in.ref[k] = ref;
        in.val[k] = v;
        in.lo[k] = lo;
        in.hi[k] = hi;
        in.start[k] = st;
        out.v[k] = p;
        out.e[k] = p + n;
        p += 2 * n;
    }
    out.cov = p;
    p += 16 * (size_t)n * n;
    int *shape = ip, *group = ip + n;
    bad |= getInts(env, shapeE, n, shape);
    if (opt0 == 1) {
        bad |= getInts(env, infoCriGroup, n, group) | getMatrix(env, paramPeak, 7, nP > 0 ? nP : 0, p);
        in.peaks = p;
        in.nP = nP;
        in.group = group;
    }
    if (bad || (*env)->ExceptionCheck(env)) {
        snprintf(err, sizeof(err), "the arrays passed to the fit are too short");
    } else {
        in.n = n;
        in.N = N;
        in.first = firstPoint - 1;
        in.last = lastPoint - 1;
        in.nbLeft = nbPointLeft;
        in.br = br;
        in.bi = bi;
        in.yr = yy;
        in.yi = yy + N;
        in.shape = shape;
        in.optPhi0 = optiPhi0;
        in.phi0 = phi0;
        in.phi0Lo = phi0Lo;
        in.phi0Hi = phi0Hi;
        in.optT0 = opt0 == 1;
        in.t0 = t0;
        in.t0Lo = t0Lo;
        in.t0Hi = t0Hi;
        in.dt = dt;
        if (questFit(&in, &out, err, sizeof(err)) == 0) {
            callSetter(env, self, "setAmpl", out.v[K_AMP], n);
            callSetter(env, self, "setDamp", out.v[K_DAMP], n);
            callSetter(env, self, "setDampe", out.v[K_DAMPE], n);
            callSetter(env, self, "setPhas", out.v[K_PHAS], n);
            callSetter(env, self, "setFreq", out.v[K_FREQ], n);
            callSetter(env, self, "setEAmpl", out.e[K_AMP], n);
            callSetter(env, self, "setEDamp", out.e[K_DAMP], n);
            callSetter(env, self, "setEDampe", out.e[K_DAMPE], n);
            callSetter(env, self, "setEPhas", out.e[K_PHAS], n);
            callSetter(env, self, "setEFreq", out.e[K_FREQ], n);
            callSetter(env, self, "setCompleteErrors", out.cov, 16 * n * n);
            setField(env, self, "T0", out.T0);
            setField(env, self, "Phi0", out.Phi0);
            setField(env, self, "Et0", out.eT0);
            setField(env, self, "Ephi0", out.ePhi0);
            err[0] = 0;
        }
    }
    free(blk);
    free(iblk);
    if (err[0] == 0) return out.iter;
fail:
    if (!(*env)->ExceptionCheck(env)) {
        jclass ex = (*env)->FindClass(env, "java/lang/Exception");
        if (ex != NULL) (*env)->ThrowNew(env, ex, err);
    }
    return 0;
}
