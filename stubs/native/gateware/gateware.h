/* Shared declarations of the jawGateware stand-in (see jni.c for what it stands in for). */
#ifndef GATEWARE_H
#define GATEWARE_H

/* A small JSON tree: objects and arrays hold their children in a list (k = key in an object). */
enum { J_NULL, J_FALSE, J_TRUE, J_NUM, J_STR, J_ARR, J_OBJ };
typedef struct J { int t; char *k; double n; char *s; struct J *c, *next; } J;

J *j_parse(const char *text);          /* NULL when not valid JSON */
char *j_dump(const J *v);              /* malloc'd text */
void j_free(J *v);
J *j_dup(const J *v);
J *j_new(int t);
J *j_num(double n);
J *j_str(const char *s);
J *j_bool(int b);
J *j_get(const J *obj, const char *key);
J *j_at(const J *arr, int i);
int j_len(const J *arr);
J *j_set(J *obj, const char *key, J *val);   /* replaces or appends; takes val */
J *j_add(J *arr, J *val);                    /* appends; takes val */
void j_del(J *obj, const char *key);
void j_remove(J *arr, J *item);              /* unlinks and frees item */
const char *j_gets(const J *obj, const char *key);  /* "" when absent or not a string */
double j_getn(const J *obj, const char *key, double dflt);
int j_truthy(const J *v);

/* Requests handed from the JNI layer to the simulation (all on the event thread). */
typedef struct Handler Handler;
typedef struct Reply { int status; char *body; } Reply;

void sim_init(const char *filesDir, const char *devicesFile);
Reply sim_request(Handler *h, const char *method, const char *uri, const char *body);
void sim_observe(Handler *h, const char *path);
void sim_timer(int id);

/* Called by the simulation: sends one event to every handler that observes path. */
void gw_publish(const char *path, J *event);
/* Runs sim_timer(id) on the event thread after ms milliseconds. */
void gw_after(int ms, int id);
/* True when the handler registered this provider (or all of them). */
int gw_provider_enabled(Handler *h, const char *provider);
/* Sends one event to the observer of one handler. */
void gw_send(Handler *h, J *event);

#endif
