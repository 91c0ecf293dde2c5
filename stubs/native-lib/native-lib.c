/*
 * Stand-in for the detection engine "native-lib" (System.loadLibrary("native-lib")), whose source
 * is not part of this project. Plain C over JNI, built by gcc during the Maven build.
 *
 * It does the engine's jobs in the plainest way, from what the Java callers read:
 * - setters keep the values they are given; jHitsReset forgets the hits;
 * - jImage looks at each camera frame (the cv::Mat behind getNativeObjAddr()): the brightest spot
 *   of the laser colour above the threshold is a hit (reported once per shot), the mean brightness
 *   gives the light level, and dark shapes on the lighter background are matched against the
 *   loaded template images (aspect ratio, fill, ring lines) to find the reload mark and targets;
 * - the target natives answer from the geometry of the target found in the last frame.
 * The array layouts are listed above each native below.
 */
#define _POSIX_C_SOURCE 199309L /* clock_gettime */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <time.h>

/* The first fields of cv::Mat in OpenCV 4.x. */
typedef struct { int flags; int dims; int rows; int cols; unsigned char *data; } CvMatHead;

typedef struct { const unsigned char *px; int rows, cols, ch; } Img;

/* A dark shape: bounding box in pixels, dark share of its box, light lines crossing its middle row. */
typedef struct { int x, y, w, h, rings; double fill; } Blob;

/* What a template image is matched by: its outermost dark shape. */
typedef struct { int ok, w, rings; double aspect, fill; } Shape;

/* A shape followed from frame to frame, for the FOUND / SET / REPEAT_SCAN states. */
typedef struct { int found, seen, stable, x, y, w, h, state; double value; } Track;

#define MAX_BLOBS 64
#define MAX_RECTS 16
#define STABLE_FRAMES 5

static struct {
    /* kept settings */
    int blockSize, blockSpacing, noiseCheck, hitThresholdFactor, maxLocError, laserColor;
    int lights, practice, scoreFactor, readyState, withinSetup, scoreTarget, reloadAreaWidth;
    int sharpnessOn, soundTestOn, minIso, maxIso, iso, sharpness;
    long long minExposure, maxExposure;
    double minNoisePct, maxNoisePct, hitDiffMinRGB, matchCutoff, matchCutoffBust;
    float zoom, zoomRatio;
    Shape reloadMark, template25m, mark25m, templateB27, markB27, templateB3;
    /* hit memory */
    int hits, lastHitColor, spotSeen, spotX, spotY;
    /* last frame */
    int frames, cols, rows, sharpnessValue, targetType, rectCount;
    double noisePct;
    Track reload, target;
    int rects[MAX_RECTS * 4];
} st = { .zoom = 1.0f, .zoomRatio = -1.0f, .minIso = -1, .maxIso = -1, .minExposure = -1, .maxExposure = -1 };

/* Reads the Mat behind a native address: 8-bit, continuous, 1, 3 (BGR) or 4 (RGBA) channels. */
static int img_of(jlong addr, Img *im)
{
    const CvMatHead *m = (const CvMatHead *) (intptr_t) addr;
    if (m == NULL || m->data == NULL || m->dims != 2 || m->rows <= 0 || m->cols <= 0) return 0;
    if ((m->flags & 7) != 0 || ((m->flags >> 14) & 1) == 0) return 0;
    im->px = m->data; im->rows = m->rows; im->cols = m->cols;
    im->ch = ((m->flags & 0xFFF) >> 3) + 1;
    return im->ch == 1 || im->ch == 3 || im->ch == 4;
}

static void rgb_at(const Img *im, const unsigned char *p, int *r, int *g, int *b)
{
    if (im->ch == 4) { *r = p[0]; *g = p[1]; *b = p[2]; }
    else if (im->ch == 3) { *r = p[2]; *g = p[1]; *b = p[0]; }
    else { *r = *g = *b = p[0]; }
}

static int max3(int a, int b, int c) { return a > b ? (a > c ? a : c) : (b > c ? b : c); }

/*
 * Whiteness of a pixel: its lowest channel (print is dark, paper white), or -1 for a pixel of a
 * laser colour (one channel 32 levels above both others), which is neither print nor paper.
 */
static int white_at(const Img *im, int x, int y)
{
    int r, g, b;
    rgb_at(im, im->px + ((size_t) y * im->cols + x) * im->ch, &r, &g, &b);
    int low = r < g ? (r < b ? r : b) : (g < b ? g : b), high = max3(r, g, b);
    return high - (r + g + b - low - high) >= 32 ? -1 : low;
}

/*
 * Light lines (target rings) crossed along a shape's middle row: runs of pixels more than twice as
 * light as the row's darkest pixel (and 24 levels above it), with dark pixels on both sides.
 */
static int rings_across(const Img *im, const Blob *b)
{
    int y = b->y + b->h / 2, darkest = 255, rings = 0, light = 0, dark = 0;
    for (int x = b->x; x < b->x + b->w; x++) {
        int w = white_at(im, x, y);
        if (w >= 0 && w < darkest) darkest = w;
    }
    for (int x = b->x; x < b->x + b->w; x++) {
        int w = white_at(im, x, y), lit = w > 2 * darkest && w > darkest + 24;
        // a laser dot's pixels neither end a line nor start one
        if (w < 0) continue;
        if (lit && dark) light = 1;
        if (!lit) { rings += light; light = 0; dark = 1; }
    }
    return rings;
}

/* Strength of laser colour c (1 red, 2 green, 3 blue): its channel and its lead over the others. */
static void laser_of(int c, int r, int g, int b, int *val, int *lead)
{
    if (c == 1) { *val = r; *lead = r - (g > b ? g : b); }
    else if (c == 2) { *val = g; *lead = g - (r > b ? r : b); }
    else { *val = b; *lead = b - (r > g ? r : g); }
}

/*
 * Dark shapes of an image: the image is cut into square cells (about 120 across the short side),
 * a cell is dark below half the whiteness of the lightest cell, and 4-connected dark cells form a
 * shape. Shapes lying inside another shape's box are left out.
 */
static int find_blobs(const Img *im, Blob *out)
{
    int cell = (im->rows < im->cols ? im->rows : im->cols) / 120;
    if (cell < 1) cell = 1;
    int gw = im->cols / cell, gh = im->rows / cell, n = 0;
    int *v = malloc(sizeof(int) * gw * gh), *stack = malloc(sizeof(int) * gw * gh);
    unsigned char *dark = malloc(gw * gh);
    Blob all[MAX_BLOBS];
    int lightest = 0;
    if (v == NULL || stack == NULL || dark == NULL) { free(v); free(stack); free(dark); return 0; }
    for (int gy = 0; gy < gh; gy++)
        for (int gx = 0; gx < gw; gx++) {
            int s = 0, count = 0;
            for (int y = gy * cell; y < (gy + 1) * cell; y++)
                for (int x = gx * cell; x < (gx + 1) * cell; x++) {
                    int w = white_at(im, x, y);
                    if (w >= 0) { s += w; count++; }
                }
            // a cell of laser colour only has no whiteness (-1) and is never dark
            v[gy * gw + gx] = count > 0 ? s / count : -1;
            if (v[gy * gw + gx] > lightest) lightest = v[gy * gw + gx];
        }
    for (int i = 0; i < gw * gh; i++) dark[i] = v[i] >= 0 && v[i] < lightest / 2;
    for (int i = 0; i < gw * gh; i++) {
        if (dark[i] != 1) continue;
        int top = 0, count = 0, x0 = gw, y0 = gh, x1 = -1, y1 = -1;
        dark[i] = 2; stack[top++] = i;
        while (top > 0) {
            int j = stack[--top], x = j % gw, y = j / gw;
            count++;
            if (x < x0) x0 = x;
            if (x > x1) x1 = x;
            if (y < y0) y0 = y;
            if (y > y1) y1 = y;
            int next[4] = { x > 0 ? j - 1 : -1, x < gw - 1 ? j + 1 : -1, y > 0 ? j - gw : -1, y < gh - 1 ? j + gw : -1 };
            for (int k = 0; k < 4; k++)
                if (next[k] >= 0 && dark[next[k]] == 1) { dark[next[k]] = 2; stack[top++] = next[k]; }
        }
        int bw = x1 - x0 + 1, bh = y1 - y0 + 1;
        // shapes smaller than 2 x 2 cells are specks, not marks or targets
        if (bw >= 2 && bh >= 2 && n < MAX_BLOBS)
            all[n++] = (Blob) { x0 * cell, y0 * cell, bw * cell, bh * cell, 0, (double) count / (bw * bh) };
    }
    free(v); free(stack); free(dark);
    int kept = 0;
    for (int i = 0; i < n; i++) {
        int inside = 0;
        for (int j = 0; j < n && !inside; j++)
            inside = j != i && all[i].x >= all[j].x && all[i].y >= all[j].y
                     && all[i].x + all[i].w <= all[j].x + all[j].w && all[i].y + all[i].h <= all[j].y + all[j].h;
        if (!inside) {
            out[kept] = all[i];
            out[kept].rings = rings_across(im, &all[i]);
            kept++;
        }
    }
    return kept;
}

static int largest(const Blob *b, int n, int skip)
{
    int best = -1;
    for (int i = 0; i < n; i++)
        if (i != skip && (best < 0 || b[i].w * b[i].h > b[best].w * b[best].h)) best = i;
    return best;
}

/* A template image's outermost dark shape. */
static Shape shape_of(jlong addr)
{
    Img im;
    Blob b[MAX_BLOBS];
    Shape s = { 0, 0, 0, 0, 0 };
    if (!img_of(addr, &im)) return s;
    int i = largest(b, find_blobs(&im, b), -1);
    if (i >= 0) s = (Shape) { 1, b[i].w, b[i].rings, (double) b[i].w / b[i].h, b[i].fill };
    return s;
}

static double ratio(double a, double b) { return a < b ? a / b : b / a; }

/*
 * Match value 0..1 of a shape against a template: squared likeness of aspect ratio and fill,
 * divided by 1 + the difference in ring lines.
 */
static double match(const Blob *b, const Shape *s)
{
    if (!s->ok) return 0;
    double m = ratio((double) b->w / b->h, s->aspect) * ratio(b->fill, s->fill);
    return m * m / (1 + abs(b->rings - s->rings));
}

/* A match counts from the set cutoff on, and never below 0.5. */
static double cutoff(void) { return st.matchCutoff > 0.5 ? st.matchCutoff : 0.5; }

/* Best-matching shape for a template, or -1. */
static int best_match(const Blob *b, int n, const Shape *s, int skip, double *value)
{
    int best = -1;
    *value = 0;
    for (int i = 0; i < n; i++) {
        double m = match(&b[i], s);
        if (i != skip && m >= cutoff() && m > *value) { best = i; *value = m; }
    }
    return best;
}

/*
 * ReloadMark / TargetState ordinal of a followed shape: 0 unknown (never seen), 1 repeat scan (lost,
 * or moved by more than the allowed location error), 2 found, 3 set (found in place for 5 frames
 * with a match of at least the "bust" cutoff).
 */
static int track(Track *t, const Blob *b, double value)
{
    if (b == NULL) {
        t->found = 0; t->stable = 0; t->value = 0;
        return t->state = t->seen ? 1 : 0;
    }
    int e = st.maxLocError;
    int moved = t->found && (abs(b->x - t->x) > e || abs(b->y - t->y) > e || abs(b->w - t->w) > e || abs(b->h - t->h) > e);
    *t = (Track) { 1, 1, moved ? 0 : t->stable + 1, b->x, b->y, b->w, b->h, 0, value };
    return t->state = moved ? 1 : t->stable >= STABLE_FRAMES && value >= st.matchCutoffBust ? 3 : 2;
}

/* Square root by Newton's steps (the library links no libm). */
static double root(double v)
{
    double r = v > 1 ? v : 1;
    for (int i = 0; i < 60 && v > 0; i++) r = (r + v / r) / 2;
    return v > 0 ? r : 0;
}

/*
 * Both jImage forms return 13 ints:
 * [0] x, [1] y of a new hit in frame pixels (0, 0 = none; a spot still lit in the next frames is
 * the same shot and not reported again), [2] brightness in percent above (+) or below (-) the 50%
 * mid level, [3] light level = mean brightness 0..255, [4..7] reload mark x, y, width, height
 * (0 when not found), [8] ReloadMark ordinal, [9] LaserColor ordinal of the spot (1 red, 2 green,
 * 3 blue; 0 none), [10] 1 when this hit's colour differs from the last hit's since jHitsReset,
 * [11] sharpness (mean brightness step between neighbouring pixels x100), [12] PerformanceLevel
 * ordinal from the time this call took (2 high: within a 30 fps frame, 33 ms; 1 medium: within
 * 66 ms; 0 low).
 */
static jintArray analyse(JNIEnv *env, jlong addr)
{
    Img im;
    struct timespec t0, t1;
    if (!img_of(addr, &im)) return NULL;
    clock_gettime(CLOCK_MONOTONIC, &t0);
    int res[13] = { 0 }, r, g, b;
    long long n = (long long) im.rows * im.cols, luma = 0, steps = 0, noisy = 0;

    // brightness, sharpness and noise (pixels standing out from both row neighbours)
    for (int y = 0; y < im.rows; y++) {
        int v1 = 0, v2 = 0;
        for (int x = 0; x < im.cols; x++) {
            rgb_at(&im, im.px + ((size_t) y * im.cols + x) * im.ch, &r, &g, &b);
            int v = max3(r, g, b);
            luma += (77 * r + 150 * g + 29 * b) >> 8;
            if (x > 0) steps += abs(v - v1);
            if (x > 1 && (((v1 - v2) > 24 && (v1 - v) > 24) || ((v2 - v1) > 24 && (v - v1) > 24))) noisy++;
            v2 = v1; v1 = v;
        }
    }
    int mean = (int) (luma / n);
    st.frames++; st.cols = im.cols; st.rows = im.rows;
    st.noisePct = 100.0 * noisy / n;
    st.sharpnessValue = (int) (steps * 100 / n);

    // the laser spot: channel at least the threshold factor x 16 above the mean, and leading the
    // other channels by the minimum RGB difference (never less than 32 levels)
    int threshold = mean + 16 * (st.hitThresholdFactor > 0 ? st.hitThresholdFactor : 4);
    if (threshold > 250) threshold = 250;
    int minLead = (int) (st.hitDiffMinRGB * 255);
    if (minLead < 32) minLead = 32;
    int best = 0, bx = 0, by = 0, color = 0, val, lead;
    for (int y = 0; y < im.rows && im.ch > 1; y++)
        for (int x = 0; x < im.cols; x++) {
            rgb_at(&im, im.px + ((size_t) y * im.cols + x) * im.ch, &r, &g, &b);
            if (max3(r, g, b) < threshold) continue;
            for (int c = 1; c <= 3; c++) {
                if (st.laserColor != 0 && st.laserColor != c) continue;
                laser_of(c, r, g, b, &val, &lead);
                if (val >= threshold && lead >= minLead && val + lead > best) { best = val + lead; bx = x; by = y; color = c; }
            }
        }
    int near = im.cols / 40 > 8 ? im.cols / 40 : 8;
    if (color != 0) {
        // centre of the spot's pixels around the brightest one
        long long sx = 0, sy = 0, count = 0;
        for (int y = by - near; y <= by + near; y++)
            for (int x = bx - near; x <= bx + near; x++) {
                if (y < 0 || x < 0 || y >= im.rows || x >= im.cols) continue;
                rgb_at(&im, im.px + ((size_t) y * im.cols + x) * im.ch, &r, &g, &b);
                laser_of(color, r, g, b, &val, &lead);
                if (val >= threshold && lead >= minLead) { sx += x; sy += y; count++; }
            }
        int x = (int) ((sx + count / 2) / count), y = (int) ((sy + count / 2) / count);
        if (!st.spotSeen || abs(x - st.spotX) > near || abs(y - st.spotY) > near) {
            res[0] = x; res[1] = y;
            res[10] = st.hits > 0 && color != st.lastHitColor;
            st.hits++; st.lastHitColor = color;
        }
        st.spotSeen = 1; st.spotX = x; st.spotY = y;
    } else {
        st.spotSeen = 0;
    }
    res[2] = mean * 100 / 255 - 50;
    res[3] = mean;
    res[9] = color;
    res[11] = st.sharpnessValue;

    // the reload mark, then the score target (Top Score, Quick Hit) or the steel targets (Black Steel)
    Blob blobs[MAX_BLOBS];
    double value = 0;
    int nb = find_blobs(&im, blobs), mark = best_match(blobs, nb, &st.reloadMark, -1, &value);
    res[8] = track(&st.reload, mark >= 0 ? &blobs[mark] : NULL, value);
    if (mark >= 0) { res[4] = blobs[mark].x; res[5] = blobs[mark].y; res[6] = blobs[mark].w; res[7] = blobs[mark].h; }
    if ((st.practice == 2 || st.practice == 3) && (st.template25m.ok || st.templateB27.ok)) {
        int t = largest(blobs, nb, mark);
        double v25 = t >= 0 ? match(&blobs[t], &st.template25m) : 0, vB27 = t >= 0 ? match(&blobs[t], &st.templateB27) : 0;
        value = v25 > vB27 ? v25 : vB27;
        int found = t >= 0 && value >= cutoff();
        // TargetType ordinal: 1 not set, 3 target25M, 4 targetB27
        st.targetType = !found ? 1 : v25 > vB27 ? 3 : 4;
        track(&st.target, found ? &blobs[t] : NULL, value);
    }
    st.rectCount = 0;
    if (st.practice == 1 && st.templateB3.ok)
        for (int i = 0; i < nb && st.rectCount < MAX_RECTS; i++)
            if (i != mark && match(&blobs[i], &st.templateB3) >= cutoff()) {
                int *rc = &st.rects[4 * st.rectCount++];
                rc[0] = blobs[i].x; rc[1] = blobs[i].y; rc[2] = blobs[i].w; rc[3] = blobs[i].h;
            }

    clock_gettime(CLOCK_MONOTONIC, &t1);
    double ms = (t1.tv_sec - t0.tv_sec) * 1e3 + (t1.tv_nsec - t0.tv_nsec) / 1e6;
    res[12] = ms < 33 ? 2 : ms < 66 ? 1 : 0;
    jintArray out = (*env)->NewIntArray(env, 13);
    if (out != NULL) (*env)->SetIntArrayRegion(env, out, 0, 13, res);
    return out;
}

/* ---- CameraActivity (generic camera) and CameraHdManager (camera2) ---- */

JNIEXPORT jintArray JNICALL Java_com_brivotec_brivotec_CameraActivity_jImage(JNIEnv *env, jobject self, jlong mat)
{
    return analyse(env, mat);
}

JNIEXPORT jintArray JNICALL Java_com_brivotec_brivotec_CameraHdManager_jImage(JNIEnv *env, jobject self, jlong mat, jint iso, jint sharpness)
{
    st.iso = iso; st.sharpness = sharpness;
    return analyse(env, mat);
}

JNIEXPORT void JNICALL Java_com_brivotec_brivotec_CameraHdManager_jSharpnessOn(JNIEnv *env, jobject self, jboolean on) { st.sharpnessOn = on; }

JNIEXPORT void JNICALL Java_com_brivotec_brivotec_CameraHdManager_jZoomRatio(JNIEnv *env, jobject self, jfloat ratio) { st.zoomRatio = ratio; }

JNIEXPORT void JNICALL Java_com_brivotec_brivotec_CameraHdManager_jRange(JNIEnv *env, jobject self, jint minIso, jint maxIso, jlong minExposure, jlong maxExposure)
{
    st.minIso = minIso; st.maxIso = maxIso; st.minExposure = minExposure; st.maxExposure = maxExposure;
}

/* ---- HitLayerActivity ---- */

/* Preview pixels per processed pixel: the digital zoom (jZoom), 1 to 4. */
JNIEXPORT jfloat JNICALL Java_com_brivotec_brivotec_HitLayerActivity_jUpscaleFactor(JNIEnv *env, jobject self) { return st.zoom; }

/* The camera zoom ratio (jZoomRatio), 1 while unknown. */
JNIEXPORT jfloat JNICALL Java_com_brivotec_brivotec_HitLayerActivity_jZoomRatioScaleFactor(JNIEnv *env, jobject self)
{
    return st.zoomRatio > 0 ? st.zoomRatio : 1.0f;
}

/* ---- CameraBaseActivity ---- */

JNIEXPORT void JNICALL Java_com_brivotec_brivotec_CameraBaseActivity_jBlock(JNIEnv *env, jobject self, jint blockSize, jint blockSpacing, jboolean noise, jdouble minNoisePct, jdouble maxNoisePct)
{
    st.blockSize = blockSize; st.blockSpacing = blockSpacing; st.noiseCheck = noise;
    st.minNoisePct = minNoisePct; st.maxNoisePct = maxNoisePct;
}

/* True while the noise check is off, or the last frame's noisy pixels are at most maxNoisePct %. */
JNIEXPORT jboolean JNICALL Java_com_brivotec_brivotec_CameraBaseActivity_jCameraNoiseInRange(JNIEnv *env, jobject self)
{
    return !st.noiseCheck || st.noisePct <= st.maxNoisePct;
}

JNIEXPORT void JNICALL Java_com_brivotec_brivotec_CameraBaseActivity_jHitDiffMinRGB(JNIEnv *env, jobject self, jdouble threshold) { st.hitDiffMinRGB = threshold; }

JNIEXPORT void JNICALL Java_com_brivotec_brivotec_CameraBaseActivity_jHitThresholdFactor(JNIEnv *env, jobject self, jint factor) { st.hitThresholdFactor = factor; }

JNIEXPORT void JNICALL Java_com_brivotec_brivotec_CameraBaseActivity_jHitsReset(JNIEnv *env, jobject self)
{
    st.hits = 0; st.lastHitColor = 0; st.spotSeen = 0;
}

JNIEXPORT void JNICALL Java_com_brivotec_brivotec_CameraBaseActivity_jImgMatchMaxLocError(JNIEnv *env, jobject self, jint error) { st.maxLocError = error; }

JNIEXPORT void JNICALL Java_com_brivotec_brivotec_CameraBaseActivity_jImgMatchValCutoff(JNIEnv *env, jobject self, jdouble value) { st.matchCutoff = value; }

JNIEXPORT void JNICALL Java_com_brivotec_brivotec_CameraBaseActivity_jImgMatchValCutoffBust(JNIEnv *env, jobject self, jdouble value) { st.matchCutoffBust = value; }

JNIEXPORT void JNICALL Java_com_brivotec_brivotec_CameraBaseActivity_jLaserColor(JNIEnv *env, jobject self, jint color) { st.laserColor = color; }

JNIEXPORT void JNICALL Java_com_brivotec_brivotec_CameraBaseActivity_jLights(JNIEnv *env, jobject self, jboolean enable) { st.lights = enable; }

JNIEXPORT void JNICALL Java_com_brivotec_brivotec_CameraBaseActivity_jPractice(JNIEnv *env, jobject self, jint mode, jint scoreFactor)
{
    st.practice = mode; st.scoreFactor = scoreFactor;
}

JNIEXPORT void JNICALL Java_com_brivotec_brivotec_CameraBaseActivity_jReadyState(JNIEnv *env, jobject self, jint state, jboolean withinSetup, jboolean scoreTarget)
{
    st.readyState = state; st.withinSetup = withinSetup; st.scoreTarget = scoreTarget;
}

JNIEXPORT void JNICALL Java_com_brivotec_brivotec_CameraBaseActivity_jReloadAreaWidth(JNIEnv *env, jobject self, jint width) { st.reloadAreaWidth = width; }

JNIEXPORT void JNICALL Java_com_brivotec_brivotec_CameraBaseActivity_jReloadMark(JNIEnv *env, jobject self, jlong mat) { st.reloadMark = shape_of(mat); }

/* Digital zoom step, kept between 1 and 4. */
JNIEXPORT void JNICALL Java_com_brivotec_brivotec_CameraBaseActivity_jZoom(JNIEnv *env, jobject self, jfloat amount)
{
    st.zoom += amount;
    if (st.zoom < 1.0f) st.zoom = 1.0f;
    if (st.zoom > 4.0f) st.zoom = 4.0f;
}

/* ---- CountDownTestTimer ---- */

JNIEXPORT void JNICALL Java_com_brivotec_brivotec_CountDownTestTimer_jSoundTestOn(JNIEnv *env, jobject self, jboolean on) { st.soundTestOn = on; }

/* ---- BrivoTecTopScoreActivity ---- */

JNIEXPORT void JNICALL Java_com_brivotec_brivotec_BrivoTecTopScoreActivity_jTemplate25m(JNIEnv *env, jobject self, jlong mat) { st.template25m = shape_of(mat); }

JNIEXPORT void JNICALL Java_com_brivotec_brivotec_BrivoTecTopScoreActivity_jMark25m(JNIEnv *env, jobject self, jlong mat) { st.mark25m = shape_of(mat); }

JNIEXPORT void JNICALL Java_com_brivotec_brivotec_BrivoTecTopScoreActivity_jTemplateB27(JNIEnv *env, jobject self, jlong mat) { st.templateB27 = shape_of(mat); }

JNIEXPORT void JNICALL Java_com_brivotec_brivotec_BrivoTecTopScoreActivity_jMarkB27(JNIEnv *env, jobject self, jlong mat) { st.markB27 = shape_of(mat); }

/* The bullseye's share of the target's width: the mark image against its template, 0.1 without them. */
static double bull_share(void)
{
    int is25m = st.targetType == 3;
    const Shape *templ = is25m ? &st.template25m : &st.templateB27, *mark = is25m ? &st.mark25m : &st.markB27;
    return mark->ok && templ->ok ? (double) mark->w / templ->w : 0.1;
}

/*
 * 12 ints about the score target of the last frame, as the ring view and the screen read them:
 * [0] frame width and [1] frame height (the space of the boxes), [2] TargetState ordinal,
 * [3] TargetType ordinal (0 no template loaded, 1 not found, 3 25M, 4 B27), [4] left, [5] top,
 * [6] width (the target size in pixels) and [7] height of the target, [8] left, [9] top,
 * [10] width and [11] height of its bullseye (ring 10). The boxes are 0 while no target is found.
 */
JNIEXPORT jintArray JNICALL Java_com_brivotec_brivotec_BrivoTecTopScoreActivity_jTargetRings(JNIEnv *env, jobject self)
{
    const Track *t = &st.target;
    int found = t->found, loaded = st.template25m.ok || st.templateB27.ok;
    double share = bull_share();
    int bw = found ? (int) (share * t->w) : 0, bh = found ? (int) (share * t->h) : 0;
    int res[12] = { st.cols, st.rows, t->state, loaded ? st.targetType : 0,
                    found ? t->x : 0, found ? t->y : 0, found ? t->w : 0, found ? t->h : 0,
                    found ? t->x + (t->w - bw) / 2 : 0, found ? t->y + (t->h - bh) / 2 : 0, bw, bh };
    jintArray out = (*env)->NewIntArray(env, 12);
    if (out != NULL) (*env)->SetIntArrayRegion(env, out, 0, 12, res);
    return out;
}

/*
 * Where a point lies on the target found: [0] ring (11 = inside half the bullseye = 10 X, 10 the
 * bullseye sized by the mark image against its template, 9..1 evenly out to the target's edge,
 * 0 outside), [1] clock position 1..12 (12 = straight up), [2] dx and [3] dy in inches from the
 * centre (image directions: right and down positive), [4] distance in inches. The target's width
 * is 200 mm (25M) or 548.64 mm (B27). null while no target is found.
 */
JNIEXPORT jdoubleArray JNICALL Java_com_brivotec_brivotec_BrivoTecTopScoreActivity_jTargetScoreGroupingInch(JNIEnv *env, jobject self, jint x, jint y)
{
    const Track *t = &st.target;
    if (!t->found || t->w <= 0 || t->h <= 0) return NULL;
    int is25m = st.targetType == 3;
    double bull = bull_share();
    double dx = x - (t->x + t->w / 2.0), dy = y - (t->y + t->h / 2.0);
    double nx = dx / (t->w / 2.0), ny = dy / (t->h / 2.0), rn = root(nx * nx + ny * ny);
    int ring = rn <= bull / 2 ? 11 : rn <= bull ? 10 : rn < 1 ? 9 - (int) ((rn - bull) / (1 - bull) * 9) : 0;
    // clock hour whose direction (clockwise from straight up) lies nearest to the point
    static const double sinH[12] = { 0, 0.5, 0.8660254, 1, 0.8660254, 0.5, 0, -0.5, -0.8660254, -1, -0.8660254, -0.5 };
    int clock = 12;
    for (int h = 1; h < 12; h++)
        if (dx * sinH[h] - dy * sinH[(h + 3) % 12] > dx * sinH[clock % 12] - dy * sinH[(clock + 3) % 12]) clock = h;
    double inchPerPixel = (is25m ? 200.0 : 548.64) / 25.4 / t->w;
    double res[5] = { ring, clock, dx * inchPerPixel, dy * inchPerPixel, root(dx * dx + dy * dy) * inchPerPixel };
    jdoubleArray out = (*env)->NewDoubleArray(env, 5);
    if (out != NULL) (*env)->SetDoubleArrayRegion(env, out, 0, 5, res);
    return out;
}

/* ---- BrivoTecBlackSteelActivity ---- */

JNIEXPORT void JNICALL Java_com_brivotec_brivotec_BrivoTecBlackSteelActivity_jTemplateB3USPSA(JNIEnv *env, jobject self, jlong mat) { st.templateB3 = shape_of(mat); }

/* x, y, width, height of each steel target (shape matching the B3 template) in the last frame. */
JNIEXPORT jintArray JNICALL Java_com_brivotec_brivotec_BrivoTecBlackSteelActivity_jRectsB3USPSA(JNIEnv *env, jobject self)
{
    jintArray out = (*env)->NewIntArray(env, st.rectCount * 4);
    if (out != NULL) (*env)->SetIntArrayRegion(env, out, 0, st.rectCount * 4, st.rects);
    return out;
}

/* ---- LHReport ---- */

/*
 * 17 floats: [0] digital zoom, [1] frames analysed, [2] camera zoom ratio, [3] frame width,
 * [4] frame height, [5] hits since jHitsReset, [6] ready state, [7] match cutoff, [8] "bust"
 * cutoff, [9] min RGB difference, [10] noisy pixels %, [11] reload mark match, [12] target match,
 * [13] sharpness / 100, [14] hit threshold factor, [15] max location error, [16] laser colour.
 */
JNIEXPORT jfloatArray JNICALL Java_com_brivotec_brivotec_LHReport_jDebugReport(JNIEnv *env, jobject self)
{
    float res[17] = { st.zoom, st.frames, st.zoomRatio, st.cols, st.rows, st.hits, st.readyState,
                      st.matchCutoff, st.matchCutoffBust, st.hitDiffMinRGB, st.noisePct,
                      st.reload.found ? st.reload.value : 0, st.target.found ? st.target.value : 0,
                      st.sharpnessValue / 100.0f, st.hitThresholdFactor, st.maxLocError, st.laserColor };
    jfloatArray out = (*env)->NewFloatArray(env, 17);
    if (out != NULL) (*env)->SetFloatArrayRegion(env, out, 0, 17, res);
    return out;
}

/*
 * On Android native-lib is linked against OpenCV's own library, so loading native-lib also makes
 * OpenCV's Java natives (org.opencv.core.Mat ...) available: the camera screen decodes its reload
 * mark with OpenCV before anything else loads it. Here those natives are openpnp's desktop build,
 * and loading native-lib loads them through the OpenCVLoader stand-in.
 */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_VERSION_1_6;
    jclass loader = (*env)->FindClass(env, "org/opencv/android/OpenCVLoader");
    jmethodID init = loader != NULL ? (*env)->GetStaticMethodID(env, loader, "initDebug", "()Z") : NULL;
    if (init != NULL) (*env)->CallStaticBooleanMethod(env, loader, init);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    return JNI_VERSION_1_6;
}
