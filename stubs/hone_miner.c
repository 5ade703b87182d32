/*
 * Stand-in for the Rust node library behind uniffi.hone_miner (libhone_miner.so), which can't
 * be had here. It exports only the FFI calls the Kotlin bindings make, with the same C ABI
 * (RustBuffer, call status, serialized records and errors): a HoneNode keeps the NodeConfig it
 * was started with and reports running, status text, peers (its bootstrap peers while running)
 * and the epoch (30 s rounds since the config's genesis). A second start fails with
 * AlreadyRunning, a stop or balance query on a stopped node with NotRunning. It syncs no chain,
 * so its ledger is empty and every balance it answers is 0.
 * Built by the Maven build with gcc into target/native, loaded by JNA through jna.library.path.
 */
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef struct { uint64_t capacity; uint64_t len; uint8_t *data; } RustBuffer;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;

/* NodeError variants, in declaration order, as UniFFI numbers them. */
enum { ERR_ALREADY_RUNNING = 1, ERR_NOT_RUNNING = 2, ERR_START_FAILED = 3, ERR_RUNTIME = 4 };

typedef struct {
    char *account, *posting_key, *chain_id, *data_dir, *model_id, *model_dir;
    uint64_t genesis_ts;
    uint32_t peer_count;
    uint16_t p2p_port;
    int is_miner, is_clock;
} Config;

typedef struct {
    pthread_mutex_t lock;
    long refs;
    int running;
    Config cfg;
} Node;

static RustBuffer buf_alloc(uint64_t size) {
    RustBuffer b = { size, size, malloc(size ? size : 1) };
    return b;
}

static void buf_free(RustBuffer b) { free(b.data); }

/* ── big-endian writer / reader over RustBuffers ── */

typedef struct { uint8_t *p; size_t len, cap; } Out;

static void put(Out *o, const void *src, size_t n) {
    if (o->len + n > o->cap) {
        o->cap = (o->len + n) * 2;
        o->p = realloc(o->p, o->cap);
    }
    memcpy(o->p + o->len, src, n);
    o->len += n;
}

static void put_u8(Out *o, uint8_t v) { put(o, &v, 1); }

static void put_be(Out *o, uint64_t v, int bytes) {
    uint8_t b[8];
    for (int i = 0; i < bytes; i++) b[i] = (uint8_t)(v >> (8 * (bytes - 1 - i)));
    put(o, b, bytes);
}

static void put_str(Out *o, const char *s) {
    size_t n = strlen(s);
    put_be(o, n, 4);
    put(o, s, n);
}

static RustBuffer out_buffer(Out *o) {
    RustBuffer b = buf_alloc(o->len);
    memcpy(b.data, o->p, o->len);
    free(o->p);
    return b;
}

typedef struct { const uint8_t *p; size_t len, pos; int bad; } In;

static uint64_t get_be(In *in, int bytes) {
    uint64_t v = 0;
    if (in->pos + bytes > in->len) { in->bad = 1; return 0; }
    for (int i = 0; i < bytes; i++) v = (v << 8) | in->p[in->pos++];
    return v;
}

static char *get_str(In *in) {
    uint32_t n = (uint32_t)get_be(in, 4);
    if (in->bad || in->pos + n > in->len) { in->bad = 1; return strdup(""); }
    char *s = malloc(n + 1);
    memcpy(s, in->p + in->pos, n);
    s[n] = 0;
    in->pos += n;
    return s;
}

static void fail(RustCallStatus *st, int variant, const char *msg) {
    Out o = {0};
    put_be(&o, variant, 4);
    if (msg) put_str(&o, msg);
    st->code = 1;
    st->error_buf = out_buffer(&o);
}

static void config_free(Config *c) {
    free(c->account); free(c->posting_key); free(c->chain_id);
    free(c->data_dir); free(c->model_id); free(c->model_dir);
    memset(c, 0, sizeof *c);
}

/* Reads a NodeConfig record: the fields in NodeConfig.kt's order. */
static int config_read(RustBuffer b, Config *c) {
    In in = { b.data, b.len, 0, 0 };
    c->account = get_str(&in);
    c->posting_key = get_str(&in);
    c->chain_id = get_str(&in);
    c->genesis_ts = get_be(&in, 8);
    c->data_dir = get_str(&in);
    c->model_id = get_str(&in);
    c->model_dir = get_str(&in);
    uint32_t peers = (uint32_t)get_be(&in, 4);
    for (uint32_t i = 0; i < peers && !in.bad; i++) free(get_str(&in));
    c->peer_count = peers;
    c->p2p_port = (uint16_t)get_be(&in, 2);
    c->is_miner = get_be(&in, 1) != 0;
    c->is_clock = get_be(&in, 1) != 0;
    return !in.bad && in.pos == in.len;
}

static void node_release(Node *n) {
    if (__atomic_sub_fetch(&n->refs, 1, __ATOMIC_ACQ_REL) == 0) {
        config_free(&n->cfg);
        pthread_mutex_destroy(&n->lock);
        free(n);
    }
}

/* ── exported FFI ── */

RustBuffer ffi_hone_miner_rustbuffer_alloc(uint64_t size, RustCallStatus *st) {
    (void)st;
    return buf_alloc(size);
}

void ffi_hone_miner_rustbuffer_free(RustBuffer b, RustCallStatus *st) {
    (void)st;
    buf_free(b);
}

void *uniffi_hone_miner_fn_constructor_honenode_new(RustCallStatus *st) {
    (void)st;
    Node *n = calloc(1, sizeof *n);
    pthread_mutex_init(&n->lock, NULL);
    n->refs = 1;
    return n;
}

/* Each method call takes a clone and gives it back when done, as the Rust side drops its Arc. */
void *uniffi_hone_miner_fn_clone_honenode(void *ptr, RustCallStatus *st) {
    (void)st;
    __atomic_add_fetch(&((Node *)ptr)->refs, 1, __ATOMIC_ACQ_REL);
    return ptr;
}

void uniffi_hone_miner_fn_free_honenode(void *ptr, RustCallStatus *st) {
    (void)st;
    node_release(ptr);
}

void uniffi_hone_miner_fn_method_honenode_start(void *ptr, RustBuffer config, RustCallStatus *st) {
    Node *n = ptr;
    Config c = {0};
    int ok = config_read(config, &c);
    buf_free(config);
    pthread_mutex_lock(&n->lock);
    if (n->running) {
        fail(st, ERR_ALREADY_RUNNING, NULL);
        config_free(&c);
    } else if (!ok) {
        fail(st, ERR_START_FAILED, "malformed NodeConfig");
        config_free(&c);
    } else {
        config_free(&n->cfg);
        n->cfg = c;
        n->running = 1;
    }
    pthread_mutex_unlock(&n->lock);
    node_release(n);
}

void uniffi_hone_miner_fn_method_honenode_stop(void *ptr, RustCallStatus *st) {
    Node *n = ptr;
    pthread_mutex_lock(&n->lock);
    if (!n->running) fail(st, ERR_NOT_RUNNING, NULL);
    n->running = 0;
    pthread_mutex_unlock(&n->lock);
    node_release(n);
}

/* Writes a NodeStatus record: the fields in NodeStatus.kt's order. */
RustBuffer uniffi_hone_miner_fn_method_honenode_status(void *ptr, RustCallStatus *st) {
    (void)st;
    Node *n = ptr;
    Out o = {0};
    pthread_mutex_lock(&n->lock);
    uint64_t epoch = 0;
    if (n->running) {
        struct timespec ts;
        clock_gettime(CLOCK_REALTIME, &ts);
        uint64_t now_ms = (uint64_t)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
        if (now_ms > n->cfg.genesis_ts) epoch = (now_ms - n->cfg.genesis_ts) / 30000;
    }
    put_u8(&o, n->running);
    put_str(&o, n->running ? (n->cfg.is_clock ? "Witnessing" : "Running") : "Stopped");
    put_be(&o, epoch, 8);
    put_be(&o, 0, 8);
    put_be(&o, n->running ? n->cfg.peer_count : 0, 4);
    put_u8(&o, n->running && !n->cfg.is_miner && !n->cfg.is_clock);
    put_u8(&o, n->running && n->cfg.is_clock);
    put_str(&o, n->running ? n->cfg.posting_key : "");
    pthread_mutex_unlock(&n->lock);
    node_release(n);
    return out_buffer(&o);
}

int64_t uniffi_hone_miner_fn_method_honenode_balance_of(void *ptr, RustBuffer account, RustCallStatus *st) {
    Node *n = ptr;
    buf_free(account);
    pthread_mutex_lock(&n->lock);
    int running = n->running;
    pthread_mutex_unlock(&n->lock);
    node_release(n);
    if (!running) fail(st, ERR_NOT_RUNNING, NULL);
    return 0;
}
