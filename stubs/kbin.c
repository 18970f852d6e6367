/*
 * Stand-in for kbin, Kaleider's native image engine (C via JNI), which is not part of this
 * repository and is not rebuilt here. It exports every native the Java code declares and does
 * plain, real work with the same contracts: it keeps the buffers it hands out, remembers the
 * tile rectangle the last effect tool set, and redraws the display by mirror-tiling that part of
 * the base image, moved, turned, zoomed, bent by the surface and coloured as the user asked.
 * The 3D rooms get a simple valid grid room with bubbles that roam.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define NK(cls, name) JNICALL Java_com_belmeria_kaleider_##cls##_##name
#define PI 3.14159265358979

static uint32_t *disp, *base, *tile, *tex, *room;
static int dispW, dispH, baseW, baseH, texSize;
static int tileX, tileY, tileW = 2, tileH = 2, kind, variant;
static double moveX, moveY, angle, scale = 100.0;
static int centred, roomsOn, surface, wandRot, wandZoom;
static int pace = 7, amount = 2, roomSpeed = 4, roomDegrees = 4;
static int colStyle = 1, colReverse, colStep;
static double wandDir, wandSpeed = 3.0, wandTurn = 2.0;
static long wandSteps;
static int shipVerts, moveRound, moveNew;

/* A fresh direct buffer of n pixels (or bytes when n counts floats) in *p, the old one freed. */
static jobject pixels(JNIEnv *env, uint32_t **p, long n) {
    free(*p);
    *p = n > 0 ? calloc((size_t) n, 4) : NULL;
    return *p ? (*env)->NewDirectByteBuffer(env, *p, n * 4) : NULL;
}

static void *address(JNIEnv *env, jobject buf) {
    return buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
}

static long capacity(JNIEnv *env, jobject buf) {
    return buf ? (long) (*env)->GetDirectBufferCapacity(env, buf) : 0;
}

/* Folds a coordinate into [0, size) by mirroring at each tile edge. */
static double mirror(double v, double size) {
    double m = fmod(v, 2 * size);
    if (m < 0) m += 2 * size;
    return m >= size ? 2 * size - m - 0.001 : m;
}

/* The base image, reflected across its edges where a tile reaches past them. */
static uint32_t sample(double x, double y) {
    return base[(int) mirror(y, baseH) * baseW + (int) mirror(x, baseW)];
}

/* Colour shifting: each style moves the channels its own way, one step per shifted redraw. */
static uint32_t colour(uint32_t p) {
    uint32_t r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255, t;
    int k = colStep;
    if (k > 0) {
        if (colStyle == 1) {
            for (int i = 0; i < k % 3; i++) { t = r; r = g; g = b; b = t; }
        } else if (colStyle == 2) {
            r = (r + 8 * k) & 255; g = (g + 8 * k) & 255; b = (b + 8 * k) & 255;
        } else if (colStyle == 3) {
            if (k & 1) { r = 255 - r; g = 255 - g; b = 255 - b; }
        } else {
            r = (r + 12 * k) & 255; b = (b + 256 - (12 * k & 255)) & 255;
        }
    }
    if (colReverse) { t = r; r = b; b = t; }
    return 0xFF000000u | r << 16 | g << 8 | b;
}

/* Redraws the whole display from the base image through the current tile. */
static void render(void) {
    if (!disp || !base || baseW < 1 || baseH < 1) return;
    double rad = angle * PI / 180.0, c = cos(rad), s = sin(rad);
    double zoom = 100.0 / (scale < 1 ? 1 : scale);
    double ox = centred ? dispW / 2.0 : tileX, oy = centred ? dispH / 2.0 : tileY;
    double tw = tileW, th = tileH, bend = surface * 1.5;
    double seg = PI / (4 + variant % 5);
    for (int y = 0; y < dispH; y++) {
        for (int x = 0; x < dispW; x++) {
            double dx = x - ox - moveX, dy = y - oy - moveY;
            double u = (dx * c + dy * s) * zoom, v = (-dx * s + dy * c) * zoom;
            if (surface > 0) {
                double w = u;
                u += bend * sin(v / 23.0 + surface);
                v += bend * sin(w / 29.0 + surface * 0.7);
            }
            if (kind == 2) {
                /* funnel: radius runs along the tile, the angle folds into wedges */
                double r = hypot(u, v), a = fabs(atan2(v, u));
                a = mirror(a, seg);
                u = r;
                v = a / seg * th;
            } else if (kind == 3) {
                /* 3D mirror: a lens that swells towards the edges */
                double r = hypot(u, v) / (tw + th), k = 1.0 + r * r;
                u *= k;
                v *= k;
            }
            double fu = mirror(u, tw), fv = mirror(v, th);
            if (kind == 1 && fu / tw + fv / th > 1.0) {
                double a = fu / tw;
                fu = (1.0 - fv / th) * tw;
                fv = (1.0 - a) * th;
            }
            disp[y * dispW + x] = colour(sample(tileX + fu, tileY + fv));
        }
    }
}

static void setTile(int x, int y, int w, int h, int k, int v) {
    tileX = x; tileY = y;
    tileW = w < 2 ? 2 : w;
    tileH = h < 2 ? 2 : h;
    kind = k;
    variant = v < 0 ? -v : v;
}

/* ---- KalPatt ---- */

JNIEXPORT void NK(KalPatt, NKPInit)(JNIEnv *env, jclass cls) {
    moveX = moveY = angle = wandDir = 0;
    scale = 100.0;
    colStep = 0;
    wandSteps = 0;
}

JNIEXPORT void NK(KalPatt, NKPClean)(JNIEnv *env, jclass cls) {
    free(disp); free(base); free(tile); free(tex); free(room);
    disp = base = tile = tex = room = NULL;
    dispW = dispH = baseW = baseH = 0;
}

JNIEXPORT jobject NK(KalPatt, NKPSetDisp)(JNIEnv *env, jclass cls, jint w, jint h) {
    dispW = w; dispH = h;
    return pixels(env, &disp, (long) w * h);
}

JNIEXPORT jobject NK(KalPatt, NKPSetBase)(JNIEnv *env, jclass cls, jint x, jint y, jint w, jint h) {
    baseW = w; baseH = h;
    return pixels(env, &base, (long) w * h);
}

JNIEXPORT void NK(KalPatt, NKPTileSft)(JNIEnv *env, jclass cls, jint x, jint y, jboolean start,
                                       jint strength, jboolean smooth, jint colours) {
    moveX += x;
    moveY += y;
    if (strength > 0) colStep++;
    render();
}

JNIEXPORT jint NK(KalPatt, NKPRotAdj)(JNIEnv *env, jclass cls, jint adjust) {
    angle = fmod(angle + adjust + 360.0, 360.0);
    render();
    return (jint) angle;
}

JNIEXPORT jint NK(KalPatt, NKPSclAdj)(JNIEnv *env, jclass cls, jint ratio) {
    scale = scale * ratio / 1000.0;
    if (scale < 10) scale = 10; else if (scale > 1000) scale = 1000;
    render();
    return (jint) (scale + 0.5);
}

JNIEXPORT jint NK(KalPatt, NKPGetInt)(JNIEnv *env, jclass cls, jint what) {
    switch (what) {
        case 11: return tileW;
        case 12: return tileH;
        case 23: return (jint) angle;
        case 24: return (jint) (scale + 0.5);
    }
    return 0;
}

JNIEXPORT jobject NK(KalPatt, NKPGetTile)(JNIEnv *env, jclass cls, jint w, jint h) {
    jobject buf = pixels(env, &tile, (long) w * h);
    if (tile && base)
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                tile[y * w + x] = colour(sample(tileX + x, tileY + y));
    return buf;
}

JNIEXPORT void NK(KalPatt, NKPDelTile)(JNIEnv *env, jclass cls) {
    free(tile);
    tile = NULL;
}

JNIEXPORT void NK(KalPatt, NKPSetCols)(JNIEnv *env, jclass cls, jboolean reset, jint style, jint reverse) {
    if (reset) colStep = 0;
    colStyle = style;
    colReverse = reverse;
}

JNIEXPORT void NK(KalPatt, NKPSetParms)(JNIEnv *env, jclass cls, jboolean centre, jboolean rooms,
                                        jint level, jboolean rot, jboolean zoom) {
    centred = centre; roomsOn = rooms; surface = level; wandRot = rot; wandZoom = zoom;
}

JNIEXPORT void NK(KalPatt, NKPSetPace)(JNIEnv *env, jclass cls, jint p, jint a, jint rs, jint rd) {
    pace = p; amount = a; roomSpeed = rs; roomDegrees = rd;
}

JNIEXPORT void NK(KalPatt, NKPWandInit)(JNIEnv *env, jclass cls, jint speed, jboolean curve) {
    wandSpeed = 1.0 + (speed > 0 ? speed : amount);
    wandTurn = curve ? 4.0 : 2.0;
    wandDir = (wandSteps * 37) % 360;
}

JNIEXPORT void NK(KalPatt, NKPWander)(JNIEnv *env, jclass cls, jint shift) {
    wandSteps++;
    wandDir += wandTurn * sin(wandSteps / 15.0) + 0.5;
    moveX += wandSpeed * cos(wandDir * PI / 180.0);
    moveY += wandSpeed * sin(wandDir * PI / 180.0);
    if (wandRot) angle = fmod(angle + 1.0, 360.0);
    if (wandZoom) scale = 100.0 + 30.0 * sin(wandSteps / 20.0);
    if (shift > 0) colStep++;
    render();
}

JNIEXPORT jobject NK(KalPatt, NKPTexSet)(JNIEnv *env, jclass cls, jboolean force, jint size) {
    if (size < 2) return NULL;
    if (force || !tex || size != texSize) {
        texSize = size;
        if (!pixels(env, &tex, (long) size * size)) return NULL;
    }
    for (int y = 0; y < size; y++)
        for (int x = 0; x < size; x++)
            tex[y * size + x] = disp ? disp[(long) y * dispH / size * dispW + (long) x * dispW / size]
                                     : 0xFF000000u;
    return (*env)->NewDirectByteBuffer(env, tex, (jlong) size * size * 4);
}

JNIEXPORT jobject NK(KalPatt, NKPRoomSet)(JNIEnv *env, jclass cls, jint w, jint h) {
    return pixels(env, &room, (long) w * h);
}

JNIEXPORT void NK(KalPatt, NKPRoomClean)(JNIEnv *env, jclass cls) {
    free(room);
    room = NULL;
}

/* ---- the effect tools: each sets the tile (horizontal, vertical, size) and its kind ---- */

#define TOOL(cls, name, ...) JNIEXPORT void NK(cls, name)(JNIEnv *env, jclass c, __VA_ARGS__)
TOOL(KalEqTri, NKKEquiTri, jint x, jint y, jint side, jint h, jshort m) { setTile(x, y, side, h, 1, m); }
TOOL(KalRtTri, NKKRtTri, jint x, jint y, jint w, jshort m) { setTile(x, y, w, w, 1, m); }
TOOL(KalRect, NKKRect, jint x, jint y, jint w, jint h, jshort m) { setTile(x, y, w, h, 0, m); }
TOOL(KalDiam, NKKDiam, jint x, jint y, jint w, jshort m) { setTile(x, y, w, w, 1, m + 1); }
TOOL(KalAltAngs, NKKAltAngs, jint x, jint y, jint w, jint h, jshort m) { setTile(x, y, w, h, 1, m + 2); }
TOOL(KalSqBurst, NKKSqBurst, jint x, jint y, jint w, jshort n) { setTile(x, y, w, w, 2, n); }
TOOL(KalTriStar8, NKKTriStar8, jint x, jint y, jint w, jshort n) { setTile(x, y, w, w, 2, 8); }
TOOL(KalTriStar12, NKKTriStar12, jint x, jint y, jint w, jshort n) { setTile(x, y, w, w, 2, 12); }
TOOL(KalSqPie, NKKSqPie, jint x, jint y, jint w, jfloat a, jfloat o) { setTile(x, y, w, w, 2, (int) a); }
TOOL(KalDiamPie, NKKDiamPie, jint x, jint y, jint w, jfloat a, jfloat s) { setTile(x, y, w, w, 2, (int) (a * 10)); }
TOOL(FunRing, NKFRing, jint x, jint y, jint s, jshort p, jshort m) { setTile(x, y, s, s, 2, p); }
TOOL(FunOval, NKFOval, jint x, jint y, jint w, jint h, jshort p, jshort m) { setTile(x, y, w, h, 2, p); }
TOOL(FunRect, NKFRect, jint x, jint y, jint w, jint h, jshort p, jshort m) { setTile(x, y, w, h, 2, p + 1); }
TOOL(FunRtTri, NKFRtTri, jint x, jint y, jint s, jshort p, jshort m) { setTile(x, y, s, s, 2, p + 2); }
TOOL(FunBox, NKFBox, jint x, jint y, jint s, jshort p, jshort m) { setTile(x, y, s, s, 2, p + 3); }
TOOL(FunDiam, NKFDiam, jint x, jint y, jint s, jshort p, jshort m) { setTile(x, y, s, s, 2, p + 4); }
TOOL(FunCone, NKFCone, jint x, jint y, jint s, jshort p, jshort m) { setTile(x, y, s, s, 2, 1); }
TOOL(FunEqTri, NKFEquiTri, jint x, jint y, jint s, jint h, jshort p, jshort m) { setTile(x, y, s, h, 2, p); }
TOOL(FunSpike, NKFSpike, jint x, jint y, jint r, jshort tp, jshort n, jshort sb, jint da,
     jboolean oa, jboolean ob) { setTile(x, y, r, r, 2, n); }
TOOL(M3DSphere, NK3Sphere, jint x, jint y, jint w, jfloat d, jshort u) { setTile(x, y, w, w, 3, u); }
TOOL(M3DEllipsoid, NK3Egg, jint x, jint y, jint w, jint h, jshort u, jfloat n, jfloat m,
     jfloat xo, jfloat yo) { setTile(x, y, w, h, 3, u); }
TOOL(M3DCylinder, NK3Cylinder, jint x, jint y, jint w, jint h, jshort u, jshort d, jfloat f) { setTile(x, y, w, h, 3, d); }
TOOL(M3DCone, NK3Cone, jint x, jint y, jint w, jint h, jshort u, jshort ny, jshort py) { setTile(x, y, w, h, 3, u); }
TOOL(M3DRipple, NK3Ripple, jint x, jint y, jint w, jint h, jshort u, jint yo, jint xo, jshort m,
     jshort n, jfloat f) { setTile(x, y, w, h, 3, m); }
TOOL(M3DFunHouse, NK3Funhouse, jint x, jint y, jint w, jint h, jshort mode, jshort u, jshort d,
     jshort dp, jshort wd, jfloat f) { setTile(x, y, w, h, 3, mode); }
TOOL(MirRec, NKMDoMirRec, jshort v, jint x, jint y, jint w, jint h) { setTile(x, y, w, h, 0, v); }
TOOL(MirDim, NKMDoMirDim, jshort v, jint x, jint y, jint w) { setTile(x, y, w, w, 1, v); }
TOOL(MirTri, NKMDoMirTri, jshort v, jint x, jint y, jint w) { setTile(x, y, w, w * 7 / 8, 1, v); }

/* ---- Rooms: a grid room, bubbles and a roaming camera ---- */

/* Triangle indices over a grid of `cols` vertices a row, each index below `verts`. */
static void gridIndices(int16_t *idx, long count, int verts, int cols) {
    const long corner[6] = {0, 1, cols, 1, cols + 1, cols};
    for (long i = 0; i < count; i++)
        idx[i] = (int16_t) ((i / 6 + corner[i % 6]) % verts);
}

/* Vertices on a ring of `cols` columns: interleaved 8 floats, or separate xyz / uv / rgba. */
static void gridVertices(float *xyz, float *uv, float *rgba, int gles2, int verts, int cols,
                         float radius, float height, float cx, float cy, float cz) {
    int rows = verts / cols + 1;
    for (int k = 0; k < verts; k++) {
        int col = k % cols, row = k / cols;
        float a = 2.0f * (float) PI * col / cols;
        float p[3] = {cx + radius * cosf(a), cy + height * ((float) row / rows - 0.5f), cz + radius * sinf(a)};
        float t[2] = {(float) col / cols, (float) row / rows};
        float shade = 0.6f + 0.4f * t[1];
        if (gles2) {
            float *o = xyz + 8 * k;
            memcpy(o, p, sizeof p); memcpy(o + 3, t, sizeof t);
            o[5] = o[6] = o[7] = shade;
        } else {
            if (xyz) memcpy(xyz + 3 * k, p, sizeof p);
            if (uv) memcpy(uv + 2 * k, t, sizeof t);
            if (rgba) { rgba[4 * k] = rgba[4 * k + 1] = rgba[4 * k + 2] = shade; rgba[4 * k + 3] = 1.0f; }
        }
    }
}

JNIEXPORT jboolean NK(Rooms, NKRRoomParms)(JNIEnv *env, jclass cls, jint texW, jint texH,
        jboolean bar, jfloat barSize, jint verts, jint count, jobject indices) {
    int16_t *idx = address(env, indices);
    shipVerts = verts;
    if (!idx || verts < 1) return JNI_FALSE;
    gridIndices(idx, count, verts, 48);
    return JNI_TRUE;
}

JNIEXPORT jboolean NK(Rooms, NKRBuildRoom)(JNIEnv *env, jclass cls, jint roomx, jboolean gles2,
        jboolean newEye, jint verts, jint count, jobject xyz, jobject indices, jobject uv,
        jobject rgba, jobject eye) {
    float *pos = address(env, xyz), *cam = address(env, eye);
    int16_t *idx = address(env, indices);
    if (!pos || !idx || verts < 1) return JNI_FALSE;
    int cols = 8 + 4 * (roomx % 12);
    gridVertices(pos, address(env, uv), address(env, rgba), gles2, verts, cols,
                 10.0f + roomx, 8.0f, 0, 0, 0);
    gridIndices(idx, count, verts, cols);
    if (newEye && cam) memset(cam, 0, 7 * sizeof(float));
    return JNI_TRUE;
}

JNIEXPORT jboolean NK(Rooms, NKRBuildShps)(JNIEnv *env, jclass cls, jboolean gles2, jboolean newEye,
        jint ships, jobject xyz, jobject uv, jobject rgba, jobject params, jobject eye) {
    float *pos = address(env, xyz), *ps = address(env, params), *col = address(env, rgba);
    float *tc = address(env, uv);
    if (!pos || !ps || shipVerts < 1) return JNI_FALSE;
    for (int j = 0; j < ships; j++) {
        long at = (long) j * shipVerts;
        gridVertices(pos + (gles2 ? 8 : 3) * at, tc ? tc + 2 * at : NULL, col ? col + 4 * at : NULL,
                     gles2, shipVerts, 48, 0.5f, 1.0f, 0, 0, 0);
        if (newEye) {
            float *p = ps + 7 * j;
            p[0] = (float) j;
            p[1] = 6.0f * cosf(j * 1.3f); p[2] = (float) (j % 3) - 1.0f; p[3] = 6.0f * sinf(j * 1.3f);
            p[4] = p[5] = 0; p[6] = 30.0f * j;
        }
    }
    return JNI_TRUE;
}

JNIEXPORT void NK(Rooms, NKRSetMoveType)(JNIEnv *env, jclass cls, jboolean fresh, jboolean round) {
    moveNew = fresh;
    moveRound = round;
}

JNIEXPORT void NK(Rooms, NKRRoamStep)(JNIEnv *env, jclass cls, jobject eye, jobject params) {
    float *cam = address(env, eye), *ps = address(env, params);
    if (cam && capacity(env, eye) >= 7) {
        float yaw = cam[4] + roomDegrees * 0.5f * (moveNew ? -1.0f : 1.0f);
        cam[4] = fmodf(yaw, 360.0f);
        cam[0] += 0.05f * roomSpeed * sinf(cam[4] * (float) PI / 180.0f);
        cam[2] += 0.05f * roomSpeed * cosf(cam[4] * (float) PI / 180.0f);
        if (moveRound && (fabsf(cam[0]) > 8.0f || fabsf(cam[2]) > 8.0f)) { cam[0] *= 0.5f; cam[2] *= 0.5f; }
    }
    if (ps) {
        long ships = capacity(env, params) / 7 - 1;
        for (long j = 0; j < ships; j++) {
            float *p = ps + 7 * j;
            p[6] = fmodf(p[6] + 2.0f, 360.0f);
            p[2] = (float) sin((p[6] + j * 40) * PI / 180.0);
        }
    }
}
