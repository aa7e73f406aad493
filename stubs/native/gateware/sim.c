/*
 * The simulated side of the jawGateware stand-in (see jni.c): Wi-Fi lights, a plug, a blind,
 * sensors, a Hue bridge with its light, a DiO bridge and the Telink mesh group, published on
 * "/v1/devices"; the L4H state on "/v1/l4h"; the L4H cloud calls (unprovision, rules, history,
 * consumption, GDPR) and the ESP/BLE provisioning step machines; pairing a DiO 1 product on the bridge
 * publishes it (L4HDIO1, model of its type) and unpairing removes it. State lives for the process and
 * only changes through the requests the app sends. Everything runs on the event thread.
 * ESP setup through a device's access point ("softap", beside "etouch"): the home network's password
 * is checked against the "networks" table and the light joins as a new ESMLw-c9-E27 with its
 * gw.r.l4h.lan blob; a cancel is answered (done, cancelled) even when no run is going on.
 * Re-provisioning (softap without csr_info) through APConfig_<last 4 of its id> publishes that
 * light again when it is on record, rather than a second one.
 * Keys starting with "_" are the simulator's own records and are never published.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "gateware.h"

#define LINKS_CONN "{\"href\":\"connection\",\"rt\":\"oic.r.connection\",\"status\":\"connected\"}"
#define P(model) "{\"href\":\"info\",\"rt\":\"oic.wk.p\",\"mnfv\":\"1.0.0\",\"mnmn\":\"Simulator\",\"mnmo\":\"" model "\",\"mnhw\":\"1.0\",\"mndt\":\"2020-01-01\"}"
#define LIGHT_LINKS(lo, hi, tlo, thi) \
    "{\"href\":\"switch\",\"rt\":\"oic.r.switch.binary\",\"value\":0}," \
    "{\"href\":\"dimming\",\"rt\":\"oic.r.light.dimming\",\"dimmingSetting\":" #hi ",\"range\":[" #lo "," #hi "],\"step\":1}," \
    "{\"href\":\"temperature\",\"rt\":\"gw.r.light.temperature\",\"temperatureSetting\":" #tlo ",\"range\":[" #tlo "," #thi "],\"step\":1}," \
    "{\"href\":\"rgb\",\"rt\":\"oic.r.colour.rgb\",\"rgbValue\":[255,255,255]}," \
    "{\"href\":\"colormode\",\"rt\":\"gw.r.light.colormode\",\"colorMode\":\"white\"}"
#define DEV(path, rt, prov, id, name) "\"href\":\"/v1/devices/" path "\",\"rt\":\"" rt "\",\"provider\":\"" prov "\",\"di\":\"" prov "_" id "\",\"n\":\"" name "\",\"rc\":1,\"rp\":\"local\""

static const char *builtin =
"{\"devices\":["
"{" DEV("hue-light-1", "oic.d.light", "Hue", "0017880a1b01", "Hue lamp 1") ",\"ip\":\"192.168.1.20\",\"links\":[" LIGHT_LINKS(1, 254, 153, 500) "]},"
"{" DEV("hue-bridge", "oic.d.bridge", "Hue", "001788fffe0a1b00", "Hue bridge") ",\"ip\":\"192.168.1.20\",\"links\":["
    "{\"href\":\"connection\",\"rt\":\"oic.r.connection\",\"status\":\"notconnected\"},{\"href\":\"/v1/devices/hue-light-1\",\"rt\":\"oic.d.light\"}]},"
"{" DEV("wifi-light", "oic.d.light", "L4HActuator", "a4c138000001", "SMLw-c9_0001") ",\"ip\":\"192.168.1.31\",\"links\":[" LIGHT_LINKS(0, 100, 0, 100) ","
    "{\"href\":\"animation\",\"rt\":\"gw.r.color.animation\",\"rgbValues\":[],\"maxRgbValues\":8,\"transitionDuration\":1000,\"colorDuration\":2000,\"animationId\":0},"
    "{\"href\":\"preset\",\"rt\":\"gw.r.light.preset\"},{\"href\":\"schedules\",\"rt\":\"gw.r.schedules\",\"maxSchedules\":8,\"schedules\":[]},"
    P("0x0441") "," LINKS_CONN "]},"
"{" DEV("wifi-plug", "oic.d.switch", "L4HActuator", "a4c138000002", "SAct-P-FR_0002") ",\"ip\":\"192.168.1.32\",\"_load\":60,\"links\":["
    "{\"href\":\"switch\",\"rt\":\"oic.r.switch.binary\",\"value\":0},{\"href\":\"energy\",\"rt\":\"oic.r.energy.usage\",\"value\":0,\"activeDuration\":0},"
    "{\"href\":\"overload\",\"rt\":\"gw.r.energy.overload\",\"value\":0},{\"href\":\"quietmode\",\"rt\":\"gw.r.quietmode\",\"value\":0},"
    "{\"href\":\"schedules\",\"rt\":\"gw.r.schedules\",\"maxSchedules\":7,\"schedules\":[]}," P("0x0402") "," LINKS_CONN "]},"
"{" DEV("wifi-blind", "oic.d.blind", "L4HActuator", "a4c138000003", "CERSwd-3B_0003") ",\"ip\":\"192.168.1.33\",\"links\":["
    "{\"href\":\"movement\",\"rt\":\"oic.r.movement.linear\",\"value\":\"stop\"}," P("CERSwd-3B") "," LINKS_CONN "]},"
"{" DEV("door-sensor", "oic.d.sensor", "L4HSensor", "a4c138000004", "SSns-D_0004") ",\"ip\":\"192.168.1.34\",\"links\":["
    "{\"href\":\"door\",\"rt\":\"oic.r.door\",\"openState\":\"Closed\"},{\"href\":\"battery\",\"rt\":\"oic.r.energy.battery\",\"charge\":90}," P("0x0420") "," LINKS_CONN "]},"
"{" DEV("motion-sensor", "oic.d.sensor", "L4HSensor", "a4c138000005", "SSns-M_0005") ",\"ip\":\"192.168.1.35\",\"links\":["
    "{\"href\":\"motion\",\"rt\":\"oic.r.sensor.motion\",\"value\":false},{\"href\":\"battery\",\"rt\":\"oic.r.energy.battery\",\"charge\":75}," P("0x0422") "," LINKS_CONN "]},"
"{" DEV("dio-bridge", "oic.d.bridge", "L4HDIO1", "a4c138000006", "Bridge-DIO1_0006") ",\"ip\":\"192.168.1.36\",\"links\":[" LINKS_CONN ","
    "{\"href\":\"pairing\",\"rt\":\"gw.r.dio1.pairing\"},{\"href\":\"paired\",\"rt\":\"gw.r.dio1.paired\",\"ids\":[]}," P("Bridge-DIO1") "]},"
"{" DEV("tlmesh", "gw.g.tlmesh", "BLELight", "tlmesh", "mesh") ",\"links\":[]}"
"],\"networks\":[{\"ssid\":\"HomeNetwork\",\"password\":\"home-secret-1\"},{\"ssid\":\"Guest\",\"password\":\"\"}],\"rules\":["
"{\"id\":\"rule-1\",\"name\":{\"en\":\"Light on when the door opens\",\"fr\":\"Lumiere a l'ouverture de la porte\"},\"active\":true,\"triggers\":\"L4HSensor_a4c138000004\"},"
"{\"id\":\"rule-2\",\"name\":{\"en\":\"Plug off when nobody moves\",\"fr\":\"Prise eteinte sans mouvement\"},\"active\":false,\"triggers\":\"L4HSensor_a4c138000005\"}"
"]}";

static J *devices, *rules, *l4h, *networks;
static int espStep, bleStep, newDevices;

static Reply reply(int status, J *body) {
    Reply r = { status, j_dump(body) };
    j_free(body);
    return r;
}

static Reply error(int status, const char *message) {
    J *b = j_new(J_OBJ);
    j_set(b, "message", j_str(message));
    return reply(status, b);
}

static void iso_date(time_t t, char *out, size_t n) {
    struct tm tm;
    gmtime_r(&t, &tm);
    strftime(out, n, "%Y-%m-%dT%H:%M:%S.000Z", &tm);
}

/* Appends one state change to the device's record. */
static void record(J *dev, J *link, const char *key, time_t when) {
    J *hist = j_get(dev, "_history");
    if (!hist) hist = j_set(dev, "_history", j_new(J_ARR));
    char date[40];
    iso_date(when, date, sizeof date);
    J *e = j_new(J_OBJ), *state = j_new(J_OBJ), *links = j_new(J_ARR), *l = j_new(J_OBJ);
    j_set(l, "href", j_str(j_gets(link, "href")));
    j_set(l, "rt", j_str(j_gets(link, "rt")));
    j_set(l, key, j_dup(j_get(link, key)));
    j_add(links, l);
    j_set(state, "links", links);
    j_set(e, "date", j_str(date));
    j_set(e, "_t", j_num((double) when));
    j_set(e, "state", state);
    j_add(hist, e);
}

static J *find_link_rt(J *dev, const char *rt) {
    for (J *l = j_get(dev, "links") ? j_get(dev, "links")->c : NULL; l; l = l->next)
        if (!strcmp(j_gets(l, "rt"), rt)) return l;
    return NULL;
}

/* The device message as published: without the simulator's own keys. */
static J *published(const J *dev) {
    J *d = j_dup(dev);
    for (J *c = d->c; c; ) { J *n = c->next; if (c->k && c->k[0] == '_') j_remove(d, c); c = n; }
    return d;
}

static void publish_device(const char *event, J *dev, Handler *only) {
    J *e = j_new(J_OBJ);
    j_set(e, "event", j_str(event));
    j_set(e, "href", j_str(j_gets(dev, "href")));
    j_set(e, "message", published(dev));
    if (only) gw_send(only, e); else gw_publish("/v1/devices", e);
    j_free(e);
}

static void publish_l4h(Handler *only) {
    J *e = j_new(J_OBJ);
    j_set(e, "event", j_str("update"));
    j_set(e, "href", j_str("/v1/l4h"));
    j_set(e, "message", j_dup(l4h));
    if (only) gw_send(only, e); else gw_publish("/v1/l4h", e);
    j_free(e);
}

static char *read_file(const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *s = malloc(n + 1);
    s[fread(s, 1, n, f)] = 0;
    fclose(f);
    return s;
}

void sim_init(const char *filesDir, const char *devicesFile) {
    if (devices) return;
    J *table = NULL;
    if (devicesFile && *devicesFile) {
        char path[2048];
        if (devicesFile[0] == '/') snprintf(path, sizeof path, "%s", devicesFile);
        else snprintf(path, sizeof path, "%s/%s", filesDir, devicesFile);
        char *text = read_file(path);
        if (!(table = j_parse(text))) fprintf(stderr, "jawGateware: cannot read devices from %s, using the built-in ones\n", path);
        free(text);
    }
    if (!table) table = j_parse(builtin);
    devices = j_get(table, "devices") ? j_dup(j_get(table, "devices")) : j_new(J_ARR);
    rules = j_get(table, "rules") ? j_dup(j_get(table, "rules")) : j_new(J_ARR);
    networks = j_get(table, "networks") ? j_dup(j_get(table, "networks")) : j_new(J_ARR);
    j_free(table);
    l4h = j_parse("{\"mqtt\":{\"connected\":false,\"provisioned\":false,\"account\":\"\"},\"cloud\":{\"connected\":false,\"account\":\"\"}}");
    /* Each device's record starts with the state it has, a day ago; sensors also with a few past events. */
    time_t now = time(NULL);
    for (J *d = devices->c; d; d = d->next) {
        J *l;
        if ((l = find_link_rt(d, "oic.r.switch.binary"))) record(d, l, "value", now - 86400);
        if ((l = find_link_rt(d, "oic.r.door"))) {
            J *saved = j_dup(j_get(l, "openState"));
            j_set(l, "openState", j_str("Open")); record(d, l, "openState", now - 7200);
            j_set(l, "openState", saved); record(d, l, "openState", now - 7000);
        }
        if ((l = find_link_rt(d, "oic.r.sensor.motion"))) {
            J *saved = j_dup(j_get(l, "value"));
            j_set(l, "value", j_bool(1)); record(d, l, "value", now - 3600);
            j_set(l, "value", saved); record(d, l, "value", now - 3300);
        }
    }
}

static int enabled(Handler *h, J *dev) { return gw_provider_enabled(h, j_gets(dev, "provider")); }

void sim_observe(Handler *h, const char *path) {
    if (!strcmp(path, "/v1/l4h")) { publish_l4h(h); return; }
    if (strcmp(path, "/v1/devices")) return;
    /* Devices first, then bridges, whose links name devices the app must already hold. */
    for (int pass = 0; pass < 2; pass++)
        for (J *d = devices->c; d; d = d->next)
            if (enabled(h, d) && (!strcmp(j_gets(d, "rt"), "oic.d.bridge")) == pass) publish_device("add", d, h);
}

static J *device_by_id(const char *id) {
    for (J *d = devices->c; d; d = d->next) if (!strcmp(j_gets(d, "di"), id)) return d;
    return NULL;
}

/* "deviceID=X,type=list" -> value of key */
static void param(const char *body, const char *key, char *out, size_t n) {
    out[0] = 0;
    size_t kl = strlen(key);
    for (const char *p = body ? body : ""; *p; ) {
        if (!strncmp(p, key, kl) && p[kl] == '=') {
            p += kl + 1;
            size_t l = strcspn(p, ",");
            snprintf(out, n, "%.*s", (int) (l < n ? l : n - 1), p);
            return;
        }
        p += strcspn(p, ",");
        if (*p) p++;
    }
}

static J *switch_entry(J *e) {
    J *l = j_at(j_get(j_get(e, "state"), "links"), 0);
    return (l && !strcmp(j_gets(l, "rt"), "oic.r.switch.binary")) ? l : NULL;
}

/* Hourly consumption of the last 7 days (oldest first), in tenths of Wh, from the switch record. */
static J *consumption(J *dev) {
    double load = j_getn(dev, "_load", 0);
    J *hist = j_get(dev, "_history"), *data = j_new(J_ARR);
    time_t now = time(NULL), today = now - now % 86400;
    for (int day = 6; day >= 0; day--) {
        J *hours = j_new(J_ARR);
        for (int hr = 0; hr < 24; hr++) {
            time_t a = today - day * 86400 + hr * 3600, b = a + 3600;
            if (b > now) b = now;
            double on = 0;
            for (J *e = hist ? hist->c : NULL; e && a < b; e = e->next) {
                J *l = switch_entry(e);
                if (!l || !j_truthy(j_get(l, "value"))) continue;
                time_t from = (time_t) j_getn(e, "_t", 0), to = now;
                for (J *n = e->next; n; n = n->next) if (switch_entry(n)) { to = (time_t) j_getn(n, "_t", 0); break; }
                if (to > a && from < b) on += (to < b ? to : b) - (from > a ? from : a);
            }
            j_add(hours, j_num((long) (on * load / 360)));
        }
        j_add(data, hours);
    }
    J *r = j_new(J_OBJ);
    j_set(r, "data", data);
    return r;
}

static Reply cloud(const char *uri, const char *body, J *json) {
    if (!j_truthy(j_get(j_get(l4h, "cloud"), "connected"))) return error(401, "not connected to the L4H cloud");
    char id[256], lang[16];
    if (!strcmp(uri, "/v1/l4h/cloud/unprovision")) {
        J *d = device_by_id(j_gets(json, "id"));
        if (!d) return error(404, "unknown device");
        publish_device("remove", d, NULL);
        j_remove(devices, d);
        return reply(200, j_new(J_OBJ));
    }
    if (!strcmp(uri, "/v1/l4h/cloud/rules")) {
        param(body, "deviceID", id, sizeof id);
        param(body, "lang", lang, sizeof lang);
        J *out = j_new(J_ARR);
        for (J *r = rules->c; r; r = r->next) {
            if (id[0] && strcmp(j_gets(r, "triggers"), id)) continue;
            J *o = j_dup(r), *names = j_get(r, "name"), *name = j_get(names, lang);
            if (!name) name = j_get(names, "en");
            J *n = j_new(J_OBJ);
            j_set(n, lang[0] ? lang : "en", j_str(name && name->t == J_STR ? name->s : ""));
            j_set(o, "name", n);
            j_add(out, o);
        }
        return reply(200, out);
    }
    if (!strncmp(uri, "/v1/l4h/cloud/rules/", 20)) {
        for (J *r = rules->c; r; r = r->next) {
            if (strcmp(j_gets(r, "id"), uri + 20)) continue;
            if (!j_get(json, "active")) return error(400, "missing active");
            j_set(r, "active", j_bool(j_truthy(j_get(json, "active"))));
            return reply(200, j_dup(r));
        }
        return error(404, "unknown rule");
    }
    if (!strcmp(uri, "/v1/l4h/cloud/history") || !strcmp(uri, "/v1/l4h/cloud/consumption")) {
        param(body, "deviceID", id, sizeof id);
        J *d = device_by_id(id);
        if (!d) return error(404, "unknown device");
        if (strstr(uri, "consumption")) return reply(200, consumption(d));
        J *out = j_new(J_ARR), *hist = j_get(d, "_history");
        for (int i = j_len(hist) - 1; i >= 0; i--) j_add(out, published(j_at(hist, i)));  /* newest first */
        return reply(200, out);
    }
    if (!strcmp(uri, "/v1/l4h/cloud/gdpr")) {
        J *r = j_new(J_OBJ);
        j_set(r, "report", j_bool(j_truthy(j_get(json, "report"))));
        j_set(r, "account", j_str(j_gets(j_get(l4h, "cloud"), "account")));
        j_set(r, "devices", j_num(j_len(devices)));
        return reply(200, r);
    }
    return error(404, "unknown cloud resource");
}

static Reply l4h_action(const char *uri, J *json) {
    const char *action = j_gets(json, "action");
    int mqtt = !strcmp(uri, "/v1/l4h/mqtt");
    J *part = j_get(l4h, mqtt ? "mqtt" : "cloud");
    if (!strcmp(action, mqtt ? "provision" : "connect")) {
        if (!*j_gets(json, "session_token")) return error(401, "invalid session token");
        j_set(part, "connected", j_bool(1));
        if (mqtt) j_set(part, "provisioned", j_bool(1));
        j_set(part, "account", j_str(j_gets(json, "account_type")));
    } else if (!strcmp(action, mqtt ? "unprovision" : "disconnect")) {
        j_set(part, "connected", j_bool(0));
        if (mqtt) j_set(part, "provisioned", j_bool(0));
        j_set(part, "account", j_str(""));
    } else {
        return error(400, "unknown action");
    }
    publish_l4h(NULL);
    return reply(200, j_dup(l4h));
}

static J *step(const char *action, int n, J *params) {
    J *r = j_new(J_OBJ), *s = j_new(J_OBJ);
    char num[16];
    snprintf(num, sizeof num, "%d", n);
    j_set(s, "current", j_str(num));
    j_set(r, "action", j_str(action));
    j_set(r, "step", s);
    j_set(r, "parameters", params ? params : j_new(J_OBJ));
    return r;
}

static J *done(int success, const char *reason) {
    J *p = j_new(J_OBJ);
    j_set(p, "success", j_bool(success));
    if (reason) j_set(p, "reason", j_str(reason));
    return p;
}

/* A device joined through provisioning: a new Wi-Fi plug, published to every observer. */
static void add_provisioned(const char *how) {
    char text[2048], id[32];
    snprintf(id, sizeof id, "a4c1380001%02d", ++newDevices);
    snprintf(text, sizeof text, "{\"href\":\"/v1/devices/%s-%s\",\"rt\":\"oic.d.switch\",\"provider\":\"L4HActuator\",\"di\":\"L4HActuator_%s\","
        "\"n\":\"SAct-P-FR_%02d\",\"rc\":1,\"rp\":\"local\",\"ip\":\"192.168.1.%d\",\"_load\":60,\"links\":["
        "{\"href\":\"switch\",\"rt\":\"oic.r.switch.binary\",\"value\":0},{\"href\":\"energy\",\"rt\":\"oic.r.energy.usage\",\"value\":0,\"activeDuration\":0},"
        "{\"href\":\"overload\",\"rt\":\"gw.r.energy.overload\",\"value\":0},{\"href\":\"quietmode\",\"rt\":\"gw.r.quietmode\",\"value\":0},"
        "{\"href\":\"schedules\",\"rt\":\"gw.r.schedules\",\"maxSchedules\":7,\"schedules\":[]}," P("0x0402") "," LINKS_CONN "]}",
        how, id, id, newDevices, 100 + newDevices);
    J *d = j_add(devices, j_parse(text));
    record(d, find_link_rt(d, "oic.r.switch.binary"), "value", time(NULL));
    publish_device("add", d, NULL);
}

/* A Wi-Fi ESP light that has joined the home network through its access point APConfig_<suffix>:
 * not yet registered to the cloud, it carries its gw.r.l4h.lan blob. */
static void add_esp_light(const char *suffix) {
    char text[2048];
    snprintf(text, sizeof text, "{\"href\":\"/v1/devices/esp-%s\",\"rt\":\"oic.d.light\",\"provider\":\"L4HActuator\",\"di\":\"L4HActuator_a4c13802%s\","
        "\"n\":\"ESMLw-c9-E27_%s\",\"rc\":1,\"rp\":\"local\",\"ip\":\"192.168.1.%d\",\"links\":[" LIGHT_LINKS(0, 100, 0, 100) ","
        "{\"href\":\"lan\",\"rt\":\"gw.r.l4h.lan\",\"blob\":\"esp-%s\"}," P("0x0443") "," LINKS_CONN "]}",
        suffix, suffix, suffix, 150 + ++newDevices % 100, suffix);
    J *d = j_add(devices, j_parse(text));
    record(d, find_link_rt(d, "oic.r.switch.binary"), "value", time(NULL));
    publish_device("add", d, NULL);
}

/* ESP touch: start {etouch} -> sleep -> sleep -> network -> done (a new plug appears).
 * Through the device's access point: start {softap: ssid, password, base_url, device_ssid}
 * -> sleep -> sleep -> network -> (network_result) sleep -> done; the light joins the home network
 * only with the password of the "networks" table (else done, reason_val 10), then appears. */
static Reply esp(J *json) {
    static char target[128], password[128], ap[64];
    static int softap, again;
    const char *action = j_gets(json, "action");
    J *p = j_get(json, "parameters");
    if (!strcmp(action, "start")) {
        J *net = (softap = j_get(p, "softap") != NULL) ? j_get(p, "softap") : j_get(p, "etouch");
        if (!*j_gets(net, "ssid")) return error(400, "missing Wi-Fi network");
        snprintf(target, sizeof target, "%s", j_gets(net, "ssid"));
        snprintf(password, sizeof password, "%s", j_gets(net, "password"));
        snprintf(ap, sizeof ap, "%s", j_gets(net, "device_ssid"));
        again = !j_get(p, "csr_info");
        espStep = 1;
        return reply(200, step("sleep", espStep, NULL));
    }
    if (!strcmp(action, "sleep_result") && !j_truthy(j_get(p, "success"))) { espStep = 0; return reply(200, step("done", 4, done(0, "cancelled"))); }
    if (!espStep) return error(409, "no provisioning running");
    if (!strcmp(action, "sleep_result")) {
        espStep++;
        if (espStep <= 3 || !softap) return reply(200, step(espStep < 3 ? "sleep" : "network", espStep, NULL));
        espStep = 0;
        J *known = NULL;
        for (J *n = networks->c; n && !known; n = n->next) if (!strcmp(j_gets(n, "ssid"), target)) known = n;
        if (!known || strcmp(j_gets(known, "password"), password)) {
            J *r = done(0, known ? "wrong password" : "network not found");
            j_set(r, "reason_val", j_num(known ? 10 : 8));
            return reply(200, step("done", 5, r));
        }
        const char *u = strrchr(ap, '_');
        char id[64];
        snprintf(id, sizeof id, "L4HActuator_a4c13802%s", u ? u + 1 : ap);
        if (again && device_by_id(id)) publish_device("add", device_by_id(id), NULL);
        else add_esp_light(u ? u + 1 : ap);
        return reply(200, step("done", 10, done(1, NULL)));
    }
    if (!strcmp(action, "network_result")) {
        if (softap && j_truthy(j_get(p, "success"))) return reply(200, step("sleep", espStep = 5, NULL));
        espStep = 0;
        if (!j_truthy(j_get(p, "success"))) return reply(200, step("done", 4, done(0, "no network")));
        add_provisioned("esp");
        return reply(200, step("done", 4, done(1, NULL)));
    }
    return error(400, "unknown action");
}

/* BLE: start -> write -> wait -> (read) wifi_list; wifi_set {} -> write -> wait -> (read) wifi_list;
 * wifi_set {ssid,password} -> write -> wait -> (read) done, and a new device appears; the password
 * must be the one of the "networks" table. The step numbers are the device's phases, as the app
 * labels them (1 securing the channel, 2 scanning Wi-Fi, 5 connecting to Wi-Fi, 10 ready), however
 * often the list is asked for. */
static Reply ble(J *json) {
    static int setting;
    const char *action = j_gets(json, "action");
    J *p = j_get(json, "parameters");
    if (!strcmp(action, "start")) {
        bleStep = 1; setting = 0;
        J *w = j_new(J_OBJ);
        j_set(w, "data", j_str("eyJjbWQiOiJoZWxsbyJ9"));                 /* {"cmd":"hello"} */
        return reply(200, step("write", bleStep, w));
    }
    if (!bleStep) return error(409, "no provisioning running");
    if (!strcmp(action, "write_result") || !strcmp(action, "sleep_result")) {
        if (!j_truthy(j_get(p, "success"))) { bleStep = 0; return reply(200, step("done", 9, done(0, "write failed"))); }
        return reply(200, step("wait", bleStep, NULL));
    }
    if (!strcmp(action, "read_result")) {
        if (!j_truthy(j_get(p, "success"))) { bleStep = 0; return reply(200, step("done", 9, done(0, "cancelled"))); }
        if (setting) { bleStep = 0; add_provisioned("ble"); return reply(200, step("done", 10, done(1, NULL))); }
        J *list = j_parse("{\"wifi_aps\":[{\"ssid\":\"HomeNetwork\",\"auth\":\"WPA2\",\"rssi\":-45},{\"ssid\":\"Guest\",\"auth\":\"OPEN\",\"rssi\":-70}]}");
        return reply(200, step("wifi_list", bleStep = 2, list));
    }
    if (!strcmp(action, "wifi_set")) {
        const char *ssid = j_gets(p, "ssid");
        if (*ssid && !*j_gets(p, "password") && strcmp(ssid, "Guest")) return error(400, "password required");
        for (J *n = networks->c; *ssid && n; n = n->next)
            if (!strcmp(j_gets(n, "ssid"), ssid) && strcmp(j_gets(n, "password"), j_gets(p, "password"))) return error(400, "wrong password");
        setting = *ssid != 0;
        J *w = j_new(J_OBJ);
        j_set(w, "data", j_str(setting ? "eyJjbWQiOiJjb25uZWN0In0=" : "eyJjbWQiOiJzY2FuIn0="));  /* connect / scan */
        return reply(200, step("write", bleStep = setting ? 5 : 2, w));
    }
    return error(400, "unknown action");
}

static int kind(const J *v) { return (v->t == J_TRUE || v->t == J_FALSE || v->t == J_NUM) ? J_NUM : v->t; }

static int same_value(const J *a, const J *b) {
    char *x = j_dump(a), *y = j_dump(b);
    int same = !strcmp(x, y);
    free(x); free(y);
    return same;
}

/* A DiO 1 product paired on the bridge, published with the bridge's provider: the model of its type
 * ("plug dio1" Plug-DIO1, "light dio1" Light-White-DIO1, "color light dio1" Light-Color-DIO1) and its
 * own id in "gw.r.dio1.paired", which the app sends back to the bridge to unpair it. */
static J *add_dio(J *bridge, const char *id, const char *type) {
    int plug = !strcmp(type, "plug dio1"), color = !strcmp(type, "color light dio1");
    const char *model = plug ? "Plug-DIO1" : color ? "Light-Color-DIO1" : "Light-White-DIO1";
    const char *suffix = j_gets(bridge, "di") + 8;                     /* after "L4HDIO1_" */
    char text[2048];
    snprintf(text, sizeof text, "{\"href\":\"/v1/devices/dio-%s\",\"rt\":\"%s\",\"provider\":\"L4HDIO1\",\"di\":\"L4HDIO1_%s-%s\","
        "\"n\":\"%s_%s\",\"rc\":1,\"rp\":\"local\",\"links\":[{\"href\":\"switch\",\"rt\":\"oic.r.switch.binary\",\"value\":0}%s%s,"
        "{\"href\":\"paired\",\"rt\":\"gw.r.dio1.paired\",\"ids\":[\"%s\"]},"
        "{\"href\":\"info\",\"rt\":\"oic.wk.p\",\"mnfv\":\"1.0.0\",\"mnmn\":\"Simulator\",\"mnmo\":\"%s\",\"mnhw\":\"1.0\",\"mndt\":\"2020-01-01\"}," LINKS_CONN "]}",
        id, plug ? "oic.d.switch" : "oic.d.light", suffix, id, model, id,
        plug ? "" : ",{\"href\":\"dimming\",\"rt\":\"oic.r.light.dimming\",\"dimmingSetting\":100,\"range\":[0,100],\"step\":1}",
        color ? ",{\"href\":\"rgb\",\"rt\":\"oic.r.colour.rgb\",\"rgbValue\":[255,255,255]}" : "", id, model);
    J *d = j_add(devices, j_parse(text));
    record(d, find_link_rt(d, "oic.r.switch.binary"), "value", time(NULL));
    return d;
}

/* Applies a PUT to one resource of a device; on success the reply is the resource's state. */
static Reply put_link(J *dev, J *link, J *body) {
    const char *rt = j_gets(link, "rt");
    J *range = j_get(link, "range");
    if (!strcmp(rt, "oic.r.connection")) {
        int on = j_truthy(j_get(body, "value"));
        int bridge = !strcmp(j_gets(dev, "rt"), "oic.d.bridge") && !strcmp(j_gets(link, "status"), "notconnected");
        j_set(link, "status", j_str(on ? (bridge ? "presslinkbutton" : "connected") : "notconnected"));
        if (on && bridge) {                            /* the link button is pressed 1.5 s later */
            int i = 0;
            for (J *d = devices->c; d && d != dev; d = d->next) i++;
            gw_after(1500, i);
        }
        return reply(200, j_dup(link));
    }
    if (!strcmp(rt, "gw.r.light.preset")) {
        J *presets = j_get(dev, "_presets");
        const char *action = j_gets(body, "action");
        char id[32];
        if (!presets) presets = j_set(dev, "_presets", j_new(J_OBJ));
        snprintf(id, sizeof id, "%d", (int) j_getn(body, "id", -1));
        if (!strcmp(action, "store")) j_set(presets, id, j_dup(j_get(dev, "links")));
        else if (!strcmp(action, "restore") && j_get(presets, id)) j_set(dev, "links", j_dup(j_get(presets, id)));
        else return error(!strcmp(action, "restore") ? 404 : 400, "unknown preset or action");
        return reply(200, j_new(J_OBJ));
    }
    if (!strcmp(rt, "gw.r.dio1.pairing")) {
        J *paired = find_link_rt(dev, "gw.r.dio1.paired");
        const char *type = j_gets(body, "type");
        if (!*type || !paired) return error(400, "missing type");
        if (strcmp(type, "plug dio1") && strcmp(type, "light dio1") && strcmp(type, "color light dio1")) return error(400, "unsupported type");
        char id[32];
        snprintf(id, sizeof id, "%d", 1001 + newDevices++);
        J *entry = j_new(J_OBJ);
        j_set(entry, "id", j_str(id));
        j_set(entry, "type", j_str(type));
        j_add(j_get(paired, "ids"), entry);
        publish_device("add", add_dio(dev, id, type), NULL);
        return reply(200, j_dup(entry));
    }
    if (!strcmp(rt, "gw.r.dio1.paired")) {
        J *ids = j_get(link, "ids"), *want = j_get(body, "id");
        for (J *e = ids ? ids->c : NULL; e && want; e = e->next) {
            J *eid = e->t == J_OBJ ? j_get(e, "id") : e;
            if (eid && (same_value(eid, want) || (eid->t == J_STR && want->t == J_NUM && atof(eid->s) == want->n))) {
                char di[96];
                snprintf(di, sizeof di, "L4HDIO1_%s-%s", j_gets(dev, "di") + 8, eid->t == J_STR ? eid->s : "");
                J *product = device_by_id(di);
                if (product) { publish_device("remove", product, NULL); j_remove(devices, product); }
                j_remove(ids, e);
                return reply(200, j_dup(link));
            }
        }
        return error(404, "unknown paired device");
    }
    if (!strcmp(rt, "gw.r.schedules")) {
        J *list = j_get(body, "schedules"), *mine = j_get(link, "schedules");
        if (!list || list->t != J_ARR || !mine) return error(400, "missing schedules");
        for (J *s = list->c; s; s = s->next) {
            J *old = NULL;
            for (J *m = mine->c; m && !old; m = m->next) if (j_get(m, "id") && j_get(s, "id") && same_value(j_get(m, "id"), j_get(s, "id"))) old = m;
            if (old) j_remove(mine, old);
            else if (j_len(mine) >= j_getn(link, "maxSchedules", 8)) return error(400, "no free schedule slot");
            j_add(mine, j_dup(s));
        }
        return reply(200, j_dup(link));
    }
    /* Any other resource: every key must be one it has, of the same kind, inside its range. */
    for (J *k = body->c; k; k = k->next) {
        J *cur = j_get(link, k->k);
        if (!cur || !strcmp(k->k, "href") || !strcmp(k->k, "rt") || kind(cur) != kind(k)) {
            char m[160];
            snprintf(m, sizeof m, "invalid property %s", k->k);
            return error(400, m);
        }
        if (range && k->t == J_NUM && strstr(k->k, "Setting") && j_len(range) == 2 && (k->n < j_at(range, 0)->n || k->n > j_at(range, 1)->n))
            return error(400, "value out of range");
        if (!strcmp(rt, "oic.r.movement.linear") && (k->t != J_STR || (strcmp(k->s, "up") && strcmp(k->s, "down") && strcmp(k->s, "stop"))))
            return error(400, "invalid movement");
        if (!strcmp(k->k, "rgbValues") && j_len(k) > j_getn(link, "maxRgbValues", 8)) return error(400, "too many colors");
    }
    for (J *k = body->c; k; k = k->next) {
        J *cur = j_get(link, k->k);
        int changed = !same_value(cur, k);
        J *v = (cur->t == J_NUM && k->t != J_NUM) ? j_num(j_truthy(k)) : j_dup(k);   /* an int stays an int */
        if ((cur->t == J_TRUE || cur->t == J_FALSE) && k->t == J_NUM) { j_free(v); v = j_bool(k->n != 0); }
        j_set(link, k->k, v);
        if (changed && (!strcmp(k->k, "value") || !strcmp(k->k, "openState"))) record(dev, link, k->k, time(NULL));
    }
    /* What follows from the new state on the same device. */
    J *mode = find_link_rt(dev, "gw.r.light.colormode"), *energy = find_link_rt(dev, "oic.r.energy.usage");
    if (mode && !strcmp(rt, "oic.r.colour.rgb")) j_set(mode, "colorMode", j_str("color"));
    if (mode && !strcmp(rt, "gw.r.light.temperature")) j_set(mode, "colorMode", j_str("white"));
    /* the plug's power, in tenths of a watt (its "_load" is in watts) */
    if (energy && !strcmp(rt, "oic.r.switch.binary")) j_set(energy, "value", j_num(j_truthy(j_get(link, "value")) ? 10 * j_getn(dev, "_load", 0) : 0));
    return reply(200, j_dup(link));
}

Reply sim_request(Handler *h, const char *method, const char *uri, const char *body) {
    J *json = j_parse(body);
    Reply r;
    if (!strncmp(uri, "/v1/l4h/cloud/", 14)) r = cloud(uri, body, json);
    else if (!strcmp(uri, "/v1/l4h/mqtt") || !strcmp(uri, "/v1/l4h/cloud")) r = l4h_action(uri, json);
    else if (!strcmp(uri, "/v1/l4h")) r = reply(200, j_dup(l4h));
    else if (!strcmp(uri, "/v1/provisioning/esp")) r = esp(json);
    else if (!strcmp(uri, "/v1/provisioning/ble")) r = ble(json);
    else {
        J *dev = NULL, *link = NULL;
        for (J *d = devices->c; d && !dev; d = d->next) {
            const char *href = j_gets(d, "href");
            size_t n = strlen(href);
            if (!enabled(h, d)) continue;
            if (!strcmp(uri, href)) { dev = d; break; }
            for (J *l = j_get(d, "links") ? j_get(d, "links")->c : NULL; l; l = l->next) {
                const char *lh = j_gets(l, "href");
                if (lh[0] == '/' ? !strcmp(lh, uri) : (!strncmp(uri, href, n) && uri[n] == '/' && !strcmp(uri + n + 1, lh))) { dev = d; link = l; break; }
            }
        }
        if (!dev) r = error(404, "resource not found");
        else if (j_getn(dev, "rc", 0) != 1) r = error(503, "device not reachable");
        else if (!strcmp(method, "GET")) r = reply(200, published(link ? link : dev));
        else if (!json || json->t != J_OBJ) r = error(400, "body is not a JSON object");
        else if (link) r = put_link(dev, link, json);
        else {
            /* A device-level write (the mesh group): {"meshId":n, key:value}, kept as its last command. */
            J *last = j_get(dev, "_last");
            if (!last) last = j_set(dev, "_last", j_new(J_OBJ));
            for (J *k = json->c; k; k = k->next) j_set(last, k->k, j_dup(k));
            r = reply(200, j_dup(json));
        }
        if (dev && r.status == 200 && strcmp(method, "GET")) publish_device("update", dev, NULL);
    }
    j_free(json);
    return r;
}

void sim_timer(int index) {
    J *dev = j_at(devices, index), *conn = find_link_rt(dev, "oic.r.connection");
    if (conn && !strcmp(j_gets(conn, "status"), "presslinkbutton")) {
        j_set(conn, "status", j_str("connected"));
        publish_device("update", dev, NULL);
    }
}
