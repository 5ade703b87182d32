/* Stands in for the native hone_voiceprint library behind network.hone.app.sound.Voiceprints (JNI),
 * which can't be had. It keeps voices per species: a call joins the voice of its species whose mean
 * embedding is most alike (cosine at least `same`, 0.92 unless the config says otherwise), else it
 * starts a new voice. Answers, events, candidates, reports and the saved state are the JSON that
 * Voiceprints parses and writes back on open. */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char id[128], sp[96], name[96]; long long n, t0, t1; int dim; float *emb; } Voice;
typedef struct { Voice *v; int nv; float same; double lat, lon; int tz, located; char *ev; size_t evn; } Tracker;
typedef struct { char *s; size_t n, cap; } Buf;

static void put(Buf *b, const char *fmt, ...) {
    va_list a; va_start(a, fmt);
    int k = vsnprintf(NULL, 0, fmt, a); va_end(a);
    if (b->n + k + 1 > b->cap) { b->cap = (b->n + k + 1) * 2; b->s = realloc(b->s, b->cap); }
    va_start(a, fmt); vsnprintf(b->s + b->n, k + 1, fmt, a); va_end(a);
    b->n += k;
}

static void put_str(Buf *b, const char *s) {
    put(b, "\"");
    for (; *s; s++) {
        unsigned char c = (unsigned char)*s;
        if (c == '"' || c == '\\') put(b, "\\%c", c);
        else if (c < 0x20) put(b, "\\u%04x", c);
        else put(b, "%c", c);
    }
    put(b, "\"");
}

/* Reads a JSON string at *p (just past the opening quote) into out. */
static const char *get_str(const char *p, char *out, size_t cap) {
    size_t k = 0;
    while (*p && *p != '"') {
        char c = *p++;
        if (c == '\\' && *p) {
            c = *p++;
            if (c == 'u') { unsigned u = 0; sscanf(p, "%4x", &u); p += 4; c = (char)u; }
            else if (c == 'n') c = '\n'; else if (c == 't') c = '\t';
        }
        if (k + 1 < cap) out[k++] = c;
    }
    out[k] = 0;
    return *p == '"' ? p + 1 : NULL;
}

static const char *after(const char *p, const char *key) { p = p ? strstr(p, key) : NULL; return p ? p + strlen(key) : NULL; }

static Voice *find(Tracker *t, const char *id) {
    for (int i = 0; i < t->nv; i++) if (!strcmp(t->v[i].id, id)) return &t->v[i];
    return NULL;
}

static void event(Tracker *t, const char *type, const Voice *v, long long tMs) {
    Buf b = { t->ev, t->evn, t->evn + 1 };
    put(&b, "%s{\"type\":\"%s\",\"t\":%lld,\"bird_id\":", t->evn ? "," : "", type, tMs);
    put_str(&b, v->id); put(&b, ",\"species\":"); put_str(&b, v->sp); put(&b, "}");
    t->ev = b.s; t->evn = b.n;
}

static void put_voice(Buf *b, const Voice *v, int full) {
    put(b, full ? "{\"id\":" : "{\"bird_id\":"); put_str(b, v->id);
    put(b, full ? ",\"sp\":" : ",\"species\":"); put_str(b, v->sp);
    put(b, ",\"name\":"); put_str(b, v->name);
    put(b, full ? ",\"n\":%lld,\"t0\":%lld,\"t1\":%lld" : ",\"calls\":%lld,\"first_t\":%lld,\"last_t\":%lld", v->n, v->t0, v->t1);
    if (full) {
        put(b, ",\"emb\":[");
        for (int i = 0; i < v->dim; i++) put(b, i ? ",%.6g" : "%.6g", v->emb[i]);
        put(b, "]");
    }
    put(b, "}");
}

static jstring jstr(JNIEnv *env, Buf *b) { jstring r = (*env)->NewStringUTF(env, b->s ? b->s : ""); free(b->s); return r; }

static void drop(Tracker *t, Voice *v) { free(v->emb); *v = t->v[--t->nv]; }

static int load(Tracker *t, const char *s) {
    const char *p = after(s, "\"voices\":[");
    if (!p) return 0;
    while ((p = strchr(p, '{')) != NULL) {
        Voice v = {0};
        if (!(p = get_str(after(p, "\"id\":\""), v.id, sizeof v.id))) return 0;
        if (!(p = get_str(after(p, "\"sp\":\""), v.sp, sizeof v.sp))) return 0;
        if (!(p = get_str(after(p, "\"name\":\""), v.name, sizeof v.name))) return 0;
        if (!(p = after(p, "\"n\":"))) return 0;
        v.n = strtoll(p, (char **)&p, 10);
        if (!(p = after(p, "\"t0\":"))) return 0;
        v.t0 = strtoll(p, (char **)&p, 10);
        if (!(p = after(p, "\"t1\":"))) return 0;
        v.t1 = strtoll(p, (char **)&p, 10);
        if (!(p = after(p, "\"emb\":["))) return 0;
        while (*p && *p != ']') {
            v.emb = realloc(v.emb, sizeof(float) * (v.dim + 1));
            v.emb[v.dim++] = strtof(p, (char **)&p);
            if (*p == ',') p++;
        }
        t->v = realloc(t->v, sizeof(Voice) * (t->nv + 1));
        t->v[t->nv++] = v;
    }
    return 1;
}

#define T(h) ((Tracker *)(intptr_t)(h))
#define FN(name) JNICALL Java_network_hone_app_sound_Voiceprints_##name

JNIEXPORT jlong FN(nativeNew)(JNIEnv *env, jclass c, jstring cfg, jbyteArray state) {
    Tracker *t = calloc(1, sizeof *t);
    const char *conf = (*env)->GetStringUTFChars(env, cfg, NULL);
    const char *same = after(conf, "\"same\":");
    t->same = same ? strtof(same, NULL) : 0.92f;
    (*env)->ReleaseStringUTFChars(env, cfg, conf);
    if (state) {
        jsize n = (*env)->GetArrayLength(env, state);
        char *s = malloc(n + 1);
        (*env)->GetByteArrayRegion(env, state, 0, n, (jbyte *)s);
        s[n] = 0;
        int ok = load(t, s);
        free(s);
        if (!ok) { while (t->nv) drop(t, &t->v[0]); free(t->v); free(t); return 0; }
    }
    return (jlong)(intptr_t)t;
}

JNIEXPORT void FN(nativeFree)(JNIEnv *env, jclass c, jlong h) {
    Tracker *t = T(h);
    while (t->nv) drop(t, &t->v[0]);
    free(t->v); free(t->ev); free(t);
}

JNIEXPORT jstring FN(nativeObserve)(JNIEnv *env, jclass c, jlong h, jstring species, jfloatArray emb, jlong tMs, jfloat conf) {
    Tracker *t = T(h);
    const char *sp = (*env)->GetStringUTFChars(env, species, NULL);
    int dim = (*env)->GetArrayLength(env, emb);
    float *e = malloc(sizeof(float) * (dim ? dim : 1));
    (*env)->GetFloatArrayRegion(env, emb, 0, dim, e);
    Voice *best = NULL; double bestSim = -1; int same = 0;
    for (int i = 0; i < t->nv; i++) {
        Voice *v = &t->v[i];
        if (strcmp(v->sp, sp) || v->dim != dim) continue;
        same++;
        double dot = 0, na = 0, nb = 0;
        for (int k = 0; k < dim; k++) { dot += v->emb[k] * e[k]; na += v->emb[k] * v->emb[k]; nb += e[k] * e[k]; }
        double sim = na > 0 && nb > 0 ? dot / sqrt(na * nb) : 0;
        if (sim > bestSim) { bestSim = sim; best = v; }
    }
    int fresh = !best || bestSim < t->same;
    if (fresh) {
        t->v = realloc(t->v, sizeof(Voice) * (t->nv + 1));
        best = &t->v[t->nv++];
        memset(best, 0, sizeof *best);
        snprintf(best->id, sizeof best->id, "%s#%d", sp, same + 1);
        snprintf(best->sp, sizeof best->sp, "%s", sp);
        best->dim = dim; best->emb = e; best->n = 1; best->t0 = best->t1 = tMs;
        event(t, "new_bird", best, tMs);
    } else {
        /* The voice keeps the running mean of its calls' embeddings. */
        for (int k = 0; k < dim; k++) best->emb[k] += (e[k] - best->emb[k]) / (float)(best->n + 1);
        best->n++; if (tMs > best->t1) best->t1 = tMs; if (tMs < best->t0) best->t0 = tMs;
        free(e);
    }
    (*env)->ReleaseStringUTFChars(env, species, sp);
    Buf b = {0};
    put(&b, "{\"bird_id\":"); put_str(&b, best->id);
    put(&b, ",\"likelihood\":%.3f,\"new_cluster\":%s,\"calls\":%lld}", fresh ? 1 - fmax(bestSim, 0) : bestSim,
        fresh ? "true" : "false", best->n);
    return jstr(env, &b);
}

JNIEXPORT jboolean FN(nativeSetLocation)(JNIEnv *env, jclass c, jlong h, jdouble lat, jdouble lon, jint tz) {
    Tracker *t = T(h);
    if (lat < -90 || lat > 90 || lon < -180 || lon > 180) return JNI_FALSE;
    t->lat = lat; t->lon = lon; t->tz = tz; t->located = 1;
    return JNI_TRUE;
}

/* kind: 0 drained events, 1 candidates, 2 report (arg = max bytes), 3 status of bird [id]. */
JNIEXPORT jstring FN(nativeQuery)(JNIEnv *env, jclass c, jlong h, jint kind, jint arg, jstring id) {
    Tracker *t = T(h);
    Buf b = {0};
    if (kind == 0) {
        put(&b, "[%s]", t->ev ? t->ev : "");
        free(t->ev); t->ev = NULL; t->evn = 0;
    } else if (kind == 1 || kind == 2) {
        if (kind == 2) {
            put(&b, "{\"located\":%s", t->located ? "true" : "false");
            if (t->located) put(&b, ",\"lat\":%.4f,\"lon\":%.4f,\"tz_min\":%d", t->lat, t->lon, t->tz);
            put(&b, ",\"birds\":");
        }
        put(&b, "[");
        for (int i = 0; i < t->nv; i++) {
            size_t mark = b.n;
            if (i) put(&b, ",");
            put_voice(&b, &t->v[i], 0);
            /* A report stops at the last voice that still fits in arg bytes with its closing. */
            if (kind == 2 && arg > 0 && b.n + 2 > (size_t)arg) { b.n = mark; b.s[b.n] = 0; break; }
        }
        put(&b, kind == 2 ? "]}" : "]");
    } else if (kind == 3 && id) {
        const char *s = (*env)->GetStringUTFChars(env, id, NULL);
        Voice *v = find(t, s);
        (*env)->ReleaseStringUTFChars(env, id, s);
        if (!v) return NULL;
        put_voice(&b, v, 0);
    } else return NULL;
    return jstr(env, &b);
}

/* Names a voice; answers null when done, else what went wrong. */
JNIEXPORT jstring FN(nativeName)(JNIEnv *env, jclass c, jlong h, jstring id, jstring name) {
    const char *s = (*env)->GetStringUTFChars(env, id, NULL);
    Voice *v = find(T(h), s);
    (*env)->ReleaseStringUTFChars(env, id, s);
    if (!v) return (*env)->NewStringUTF(env, "unknown bird");
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    snprintf(v->name, sizeof v->name, "%s", n);
    (*env)->ReleaseStringUTFChars(env, name, n);
    return NULL;
}

/* Joins voice b into voice a (same species); answers the kept id, or null. */
JNIEXPORT jstring FN(nativeLink)(JNIEnv *env, jclass c, jlong h, jstring ja, jstring jb) {
    Tracker *t = T(h);
    const char *sa = (*env)->GetStringUTFChars(env, ja, NULL), *sb = (*env)->GetStringUTFChars(env, jb, NULL);
    Voice *a = find(t, sa), *b = find(t, sb);
    (*env)->ReleaseStringUTFChars(env, ja, sa); (*env)->ReleaseStringUTFChars(env, jb, sb);
    if (!a || !b || a == b || strcmp(a->sp, b->sp) || a->dim != b->dim) return NULL;
    for (int k = 0; k < a->dim; k++) a->emb[k] = (a->emb[k] * a->n + b->emb[k] * b->n) / (float)(a->n + b->n);
    a->n += b->n;
    if (b->t0 < a->t0) a->t0 = b->t0;
    if (b->t1 > a->t1) a->t1 = b->t1;
    if (!a->name[0]) memcpy(a->name, b->name, sizeof a->name);
    char keep[128]; memcpy(keep, a->id, sizeof keep);
    int ai = (int)(a - t->v);
    drop(t, b);
    if (ai < t->nv && !strcmp(t->v[ai].id, keep)) a = &t->v[ai]; else a = find(t, keep);
    event(t, "linked", a, a->t1);
    return (*env)->NewStringUTF(env, keep);
}

JNIEXPORT jbyteArray FN(nativeSave)(JNIEnv *env, jclass c, jlong h) {
    Tracker *t = T(h);
    Buf b = {0};
    put(&b, "{\"v\":1,\"voices\":[");
    for (int i = 0; i < t->nv; i++) { if (i) put(&b, ","); put_voice(&b, &t->v[i], 1); }
    put(&b, "]}");
    jbyteArray r = (*env)->NewByteArray(env, (jsize)b.n);
    (*env)->SetByteArrayRegion(env, r, 0, (jsize)b.n, (const jbyte *)b.s);
    free(b.s);
    return r;
}
