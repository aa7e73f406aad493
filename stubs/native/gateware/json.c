/* Minimal JSON reader and writer for the jawGateware stand-in. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>
#include "gateware.h"

J *j_new(int t) { J *v = calloc(1, sizeof(J)); v->t = t; return v; }
J *j_num(double n) { J *v = j_new(J_NUM); v->n = n; return v; }
J *j_str(const char *s) { J *v = j_new(J_STR); v->s = strdup(s ? s : ""); return v; }
J *j_bool(int b) { return j_new(b ? J_TRUE : J_FALSE); }

void j_free(J *v) {
    while (v) {
        J *n = v->next;
        j_free(v->c);
        free(v->k); free(v->s); free(v);
        v = n;
    }
}

J *j_dup(const J *v) {
    if (!v) return NULL;
    J *d = j_new(v->t), **tail = &d->c;
    d->n = v->n;
    if (v->s) d->s = strdup(v->s);
    if (v->k) d->k = strdup(v->k);
    for (J *c = v->c; c; c = c->next) { *tail = j_dup(c); tail = &(*tail)->next; }
    return d;
}

J *j_get(const J *o, const char *key) {
    if (!o || o->t != J_OBJ) return NULL;
    for (J *c = o->c; c; c = c->next) if (!strcmp(c->k, key)) return c;
    return NULL;
}

J *j_at(const J *a, int i) {
    if (!a || (a->t != J_ARR && a->t != J_OBJ)) return NULL;
    for (J *c = a->c; c; c = c->next) if (i-- == 0) return c;
    return NULL;
}

int j_len(const J *a) { int n = 0; if (a) for (J *c = a->c; c; c = c->next) n++; return n; }

J *j_add(J *a, J *v) {
    J **p = &a->c;
    while (*p) p = &(*p)->next;
    *p = v;
    return v;
}

J *j_set(J *o, const char *key, J *v) {
    free(v->k);
    v->k = strdup(key);
    for (J **p = &o->c; *p; p = &(*p)->next) {
        if (!strcmp((*p)->k, key)) {
            v->next = (*p)->next;
            (*p)->next = NULL;
            j_free(*p);
            *p = v;
            return v;
        }
    }
    return j_add(o, v);
}

void j_remove(J *a, J *item) {
    for (J **p = &a->c; *p; p = &(*p)->next) {
        if (*p == item) { *p = item->next; item->next = NULL; j_free(item); return; }
    }
}

void j_del(J *o, const char *key) { J *v = j_get(o, key); if (v) j_remove(o, v); }

const char *j_gets(const J *o, const char *key) {
    J *v = j_get(o, key);
    return (v && v->t == J_STR) ? v->s : "";
}

double j_getn(const J *o, const char *key, double dflt) {
    J *v = j_get(o, key);
    if (!v) return dflt;
    if (v->t == J_NUM) return v->n;
    if (v->t == J_TRUE) return 1;
    if (v->t == J_FALSE) return 0;
    return dflt;
}

int j_truthy(const J *v) {
    if (!v) return 0;
    if (v->t == J_TRUE) return 1;
    if (v->t == J_NUM) return v->n != 0;
    if (v->t == J_STR) return !strcasecmp(v->s, "true");
    return 0;
}

/* ---- reader ---- */
static void ws(const char **p) { while (**p == ' ' || **p == '\t' || **p == '\n' || **p == '\r') (*p)++; }

static char *pstr(const char **p) {
    size_t cap = 16, n = 0;
    char *out = malloc(cap);
    (*p)++;
    while (**p && **p != '"') {
        unsigned c = (unsigned char) *(*p)++;
        if (c == '\\') {
            c = (unsigned char) *(*p)++;
            switch (c) {
            case 'n': c = '\n'; break; case 't': c = '\t'; break; case 'r': c = '\r'; break;
            case 'b': c = '\b'; break; case 'f': c = '\f'; break;
            case 'u': {
                unsigned u = 0;
                for (int i = 0; i < 4 && **p; i++) { char h = *(*p)++; u = u * 16 + (h <= '9' ? h - '0' : (h | 32) - 'a' + 10); }
                if (n + 4 >= cap) out = realloc(out, cap *= 2);
                if (u < 0x80) out[n++] = (char) u;
                else if (u < 0x800) { out[n++] = (char) (0xC0 | u >> 6); out[n++] = (char) (0x80 | (u & 63)); }
                else { out[n++] = (char) (0xE0 | u >> 12); out[n++] = (char) (0x80 | ((u >> 6) & 63)); out[n++] = (char) (0x80 | (u & 63)); }
                continue;
            }
            default: break;
            }
        }
        if (n + 2 >= cap) out = realloc(out, cap *= 2);
        out[n++] = (char) c;
    }
    if (**p != '"') { free(out); return NULL; }
    (*p)++;
    out[n] = 0;
    return out;
}

static J *pval(const char **p, int depth) {
    ws(p);
    if (depth > 64) return NULL;
    if (**p == '{' || **p == '[') {
        int obj = **p == '{';
        J *v = j_new(obj ? J_OBJ : J_ARR), **tail = &v->c;
        (*p)++; ws(p);
        if (**p == (obj ? '}' : ']')) { (*p)++; return v; }
        for (;;) {
            char *key = NULL;
            if (obj) {
                ws(p);
                if (**p != '"' || !(key = pstr(p))) { j_free(v); return NULL; }
                ws(p);
                if (**p != ':') { free(key); j_free(v); return NULL; }
                (*p)++;
            }
            J *c = pval(p, depth + 1);
            if (!c) { free(key); j_free(v); return NULL; }
            c->k = key;
            *tail = c; tail = &c->next;
            ws(p);
            if (**p == ',') { (*p)++; continue; }
            if (**p == (obj ? '}' : ']')) { (*p)++; return v; }
            j_free(v); return NULL;
        }
    }
    if (**p == '"') { char *s = pstr(p); if (!s) return NULL; J *v = j_new(J_STR); v->s = s; return v; }
    if (!strncmp(*p, "true", 4)) { *p += 4; return j_new(J_TRUE); }
    if (!strncmp(*p, "false", 5)) { *p += 5; return j_new(J_FALSE); }
    if (!strncmp(*p, "null", 4)) { *p += 4; return j_new(J_NULL); }
    char *end;
    double n = strtod(*p, &end);
    if (end == *p) return NULL;
    *p = end;
    return j_num(n);
}

J *j_parse(const char *text) {
    if (!text) return NULL;
    const char *p = text;
    J *v = pval(&p, 0);
    ws(&p);
    if (v && *p) { j_free(v); return NULL; }
    return v;
}

/* ---- writer ---- */
typedef struct { char *b; size_t n, cap; } Buf;

static void put(Buf *b, const char *s, size_t n) {
    if (b->n + n + 1 > b->cap) { while (b->n + n + 1 > b->cap) b->cap = b->cap * 2 + 64; b->b = realloc(b->b, b->cap); }
    memcpy(b->b + b->n, s, n);
    b->n += n;
    b->b[b->n] = 0;
}

static void putstr(Buf *b, const char *s) {
    put(b, "\"", 1);
    for (; *s; s++) {
        char e[8];
        if (*s == '"' || *s == '\\') { e[0] = '\\'; e[1] = *s; put(b, e, 2); }
        else if ((unsigned char) *s < 0x20) { snprintf(e, sizeof e, "\\u%04x", *s); put(b, e, 6); }
        else put(b, s, 1);
    }
    put(b, "\"", 1);
}

static void dump(Buf *b, const J *v) {
    char num[40];
    switch (v->t) {
    case J_NULL: put(b, "null", 4); break;
    case J_TRUE: put(b, "true", 4); break;
    case J_FALSE: put(b, "false", 5); break;
    case J_NUM:
        if (v->n == floor(v->n) && fabs(v->n) < 1e15) snprintf(num, sizeof num, "%lld", (long long) v->n);
        else snprintf(num, sizeof num, "%.17g", v->n);
        put(b, num, strlen(num));
        break;
    case J_STR: putstr(b, v->s); break;
    default:
        put(b, v->t == J_OBJ ? "{" : "[", 1);
        for (J *c = v->c; c; c = c->next) {
            if (c != v->c) put(b, ",", 1);
            if (v->t == J_OBJ) { putstr(b, c->k); put(b, ":", 1); }
            dump(b, c);
        }
        put(b, v->t == J_OBJ ? "}" : "]", 1);
    }
}

char *j_dump(const J *v) {
    Buf b = { 0 };
    put(&b, "", 0);
    if (v) dump(&b, v); else put(&b, "null", 4);
    return b.b;
}
