/*
 * Stand-in for the native library "CryptoUtil-lib" that com.melmelio.core.crypto.TelinkNative
 * loads (the Telink mesh crypto; the real .so is not in the tree). Plain AES-128 written here,
 * no other library.
 *
 * Reading of the callers (core.impl.ProtocolTelink, TelinkMeshController):
 * - The declared parameter names are not the order the callers use. ProtocolTelink calls
 *   aes_att_encryption(key, content) and encrypt_tmesh(sessionKey, reversedMac, frame).
 * - aes_att_encryption(key, in): Telink "att" byte order, both inputs and the output are
 *   little-endian: AES-128-ECB(reverse(key), reverse(in)), result reversed. One 16-byte block
 *   (shorter input is zero-padded at its end; only 16 bytes are returned).
 * - aes_att_decryption(key, in): the inverse.
 * - encrypt_tmesh(key, revMac, frame), command direction (frame = 3 sequence bytes, 2 bytes that
 *   receive the MIC, then dst/opcode/vendor/params): nonce = revMac[0..3] 01 frame[0..2];
 *   MIC = first 2 bytes of a CBC-MAC over frame[5..] started from E(nonce, len, 0...);
 *   then frame[5..] is XORed with the key stream E(i, nonce, 0...) for blocks i = 0, 1, ...
 *   Returns the encrypted copy (same length), or null if the frame is shorter than 6 bytes.
 * - decrypt_tmesh(key, revMac, notif), notification direction (0-2 sequence, 3-4 source address,
 *   5-6 MIC, 7.. payload): nonce = revMac[0..2] notif[0..4]; payload decrypted with the same key
 *   stream, MIC checked over the plain payload; returns the plain copy, or null when the MIC does
 *   not match (the caller drops the frame).
 * E(...) above is aes_att_encryption with the session key.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

static const uint8_t sbox[256] = {
0x63,0x7c,0x77,0x7b,0xf2,0x6b,0x6f,0xc5,0x30,0x01,0x67,0x2b,0xfe,0xd7,0xab,0x76,0xca,0x82,0xc9,0x7d,0xfa,0x59,0x47,0xf0,0xad,0xd4,0xa2,0xaf,0x9c,0xa4,0x72,0xc0,
0xb7,0xfd,0x93,0x26,0x36,0x3f,0xf7,0xcc,0x34,0xa5,0xe5,0xf1,0x71,0xd8,0x31,0x15,0x04,0xc7,0x23,0xc3,0x18,0x96,0x05,0x9a,0x07,0x12,0x80,0xe2,0xeb,0x27,0xb2,0x75,
0x09,0x83,0x2c,0x1a,0x1b,0x6e,0x5a,0xa0,0x52,0x3b,0xd6,0xb3,0x29,0xe3,0x2f,0x84,0x53,0xd1,0x00,0xed,0x20,0xfc,0xb1,0x5b,0x6a,0xcb,0xbe,0x39,0x4a,0x4c,0x58,0xcf,
0xd0,0xef,0xaa,0xfb,0x43,0x4d,0x33,0x85,0x45,0xf9,0x02,0x7f,0x50,0x3c,0x9f,0xa8,0x51,0xa3,0x40,0x8f,0x92,0x9d,0x38,0xf5,0xbc,0xb6,0xda,0x21,0x10,0xff,0xf3,0xd2,
0xcd,0x0c,0x13,0xec,0x5f,0x97,0x44,0x17,0xc4,0xa7,0x7e,0x3d,0x64,0x5d,0x19,0x73,0x60,0x81,0x4f,0xdc,0x22,0x2a,0x90,0x88,0x46,0xee,0xb8,0x14,0xde,0x5e,0x0b,0xdb,
0xe0,0x32,0x3a,0x0a,0x49,0x06,0x24,0x5c,0xc2,0xd3,0xac,0x62,0x91,0x95,0xe4,0x79,0xe7,0xc8,0x37,0x6d,0x8d,0xd5,0x4e,0xa9,0x6c,0x56,0xf4,0xea,0x65,0x7a,0xae,0x08,
0xba,0x78,0x25,0x2e,0x1c,0xa6,0xb4,0xc6,0xe8,0xdd,0x74,0x1f,0x4b,0xbd,0x8b,0x8a,0x70,0x3e,0xb5,0x66,0x48,0x03,0xf6,0x0e,0x61,0x35,0x57,0xb9,0x86,0xc1,0x1d,0x9e,
0xe1,0xf8,0x98,0x11,0x69,0xd9,0x8e,0x94,0x9b,0x1e,0x87,0xe9,0xce,0x55,0x28,0xdf,0x8c,0xa1,0x89,0x0d,0xbf,0xe6,0x42,0x68,0x41,0x99,0x2d,0x0f,0xb0,0x54,0xbb,0x16};

static uint8_t inv_sbox[256];

static uint8_t xt(uint8_t x) { return (uint8_t)((x << 1) ^ ((x & 0x80) ? 0x1b : 0)); }

static uint8_t mul(uint8_t a, uint8_t b) {
    uint8_t r = 0;
    while (b) { if (b & 1) r ^= a; a = xt(a); b >>= 1; }
    return r;
}

static void expand(const uint8_t key[16], uint8_t rk[176]) {
    uint8_t rcon = 1;
    memcpy(rk, key, 16);
    for (int i = 16; i < 176; i += 4) {
        uint8_t t[4] = { rk[i - 4], rk[i - 3], rk[i - 2], rk[i - 1] };
        if (i % 16 == 0) {
            uint8_t u = t[0];
            t[0] = sbox[t[1]] ^ rcon; t[1] = sbox[t[2]]; t[2] = sbox[t[3]]; t[3] = sbox[u];
            rcon = xt(rcon);
        }
        for (int j = 0; j < 4; j++) rk[i + j] = rk[i - 16 + j] ^ t[j];
    }
}

static void aes_encrypt(const uint8_t key[16], const uint8_t in[16], uint8_t out[16]) {
    uint8_t rk[176], s[16], t[16];
    expand(key, rk);
    for (int i = 0; i < 16; i++) s[i] = in[i] ^ rk[i];
    for (int r = 1; r <= 10; r++) {
        for (int i = 0; i < 16; i++) t[i] = sbox[s[(i + 4 * (i % 4)) % 16]];  /* SubBytes + ShiftRows */
        for (int c = 0; c < 4 && r < 10; c++) {                                  /* MixColumns */
            uint8_t *p = t + 4 * c, a0 = p[0], a1 = p[1], a2 = p[2], a3 = p[3];
            p[0] = xt(a0) ^ xt(a1) ^ a1 ^ a2 ^ a3;
            p[1] = a0 ^ xt(a1) ^ xt(a2) ^ a2 ^ a3;
            p[2] = a0 ^ a1 ^ xt(a2) ^ xt(a3) ^ a3;
            p[3] = xt(a0) ^ a0 ^ a1 ^ a2 ^ xt(a3);
        }
        for (int i = 0; i < 16; i++) s[i] = t[i] ^ rk[16 * r + i];
    }
    memcpy(out, s, 16);
}

static void aes_decrypt(const uint8_t key[16], const uint8_t in[16], uint8_t out[16]) {
    uint8_t rk[176], s[16], t[16];
    if (!inv_sbox[0x63] && !inv_sbox[0]) for (int i = 0; i < 256; i++) inv_sbox[sbox[i]] = (uint8_t)i;
    expand(key, rk);
    for (int i = 0; i < 16; i++) s[i] = in[i] ^ rk[160 + i];
    for (int r = 9; r >= 0; r--) {
        for (int i = 0; i < 16; i++) t[(i + 4 * (i % 4)) % 16] = inv_sbox[s[i]];  /* InvShiftRows + InvSubBytes */
        for (int i = 0; i < 16; i++) t[i] ^= rk[16 * r + i];
        for (int c = 0; c < 4 && r > 0; c++) {                                      /* InvMixColumns */
            uint8_t *p = t + 4 * c, a0 = p[0], a1 = p[1], a2 = p[2], a3 = p[3];
            p[0] = mul(a0, 14) ^ mul(a1, 11) ^ mul(a2, 13) ^ mul(a3, 9);
            p[1] = mul(a0, 9) ^ mul(a1, 14) ^ mul(a2, 11) ^ mul(a3, 13);
            p[2] = mul(a0, 13) ^ mul(a1, 9) ^ mul(a2, 14) ^ mul(a3, 11);
            p[3] = mul(a0, 11) ^ mul(a1, 13) ^ mul(a2, 9) ^ mul(a3, 14);
        }
        memcpy(s, t, 16);
    }
    memcpy(out, s, 16);
}

/* Telink "att" order: key and data reversed in, result reversed out. */
static void att(int decrypt, const uint8_t key[16], const uint8_t in[16], uint8_t out[16]) {
    uint8_t k[16], d[16], r[16];
    for (int i = 0; i < 16; i++) { k[i] = key[15 - i]; d[i] = in[15 - i]; }
    if (decrypt) aes_decrypt(k, d, r); else aes_encrypt(k, d, r);
    for (int i = 0; i < 16; i++) out[i] = r[15 - i];
}

/* Copies a Java array into a zero-padded 16-byte block; false for null. */
static int block(JNIEnv *env, jbyteArray a, uint8_t out[16]) {
    memset(out, 0, 16);
    if (a == NULL) return 0;
    jsize n = (*env)->GetArrayLength(env, a);
    (*env)->GetByteArrayRegion(env, a, 0, n > 16 ? 16 : n, (jbyte *) out);
    return 1;
}

static jbyteArray result(JNIEnv *env, const uint8_t *p, int n) {
    jbyteArray r = (*env)->NewByteArray(env, n);
    if (r != NULL) (*env)->SetByteArrayRegion(env, r, 0, n, (const jbyte *) p);
    return r;
}

static jbyteArray att_call(JNIEnv *env, jbyteArray key, jbyteArray in, int decrypt) {
    uint8_t k[16], d[16], o[16];
    if (!block(env, key, k) || !block(env, in, d)) return NULL;
    att(decrypt, k, d, o);
    return result(env, o, 16);
}

JNIEXPORT jbyteArray JNICALL Java_com_melmelio_core_crypto_TelinkNative_aes_1att_1encryption(JNIEnv *env, jclass c, jbyteArray key, jbyteArray in) {
    return att_call(env, key, in, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_melmelio_core_crypto_TelinkNative_aes_1att_1decryption(JNIEnv *env, jclass c, jbyteArray key, jbyteArray in) {
    return att_call(env, key, in, 1);
}

/*
 * The mesh packet cipher. payload = frame[off..n), nonce 8 bytes, mic at frame[micAt..micAt+2).
 * encrypt: MIC over the plain payload, then the payload is XORed with the key stream.
 * decrypt: payload XORed first, then the MIC is checked; returns 0 when it does not match.
 */
static int tmesh(const uint8_t key[16], const uint8_t nonce[8], uint8_t *frame, int n, int off, int micAt, int decrypt) {
    uint8_t b[16], e[16];
    int len = n - off;
    if (decrypt) goto stream;
mic:
    memset(b, 0, 16);
    memcpy(b, nonce, 8);
    b[8] = (uint8_t) len;
    att(0, key, b, b);
    for (int i = 0; i < len; i += 16) {
        for (int j = 0; j < 16 && i + j < len; j++) b[j] ^= frame[off + i + j];
        att(0, key, b, b);
    }
    if (decrypt) return frame[micAt] == b[0] && frame[micAt + 1] == b[1];
    frame[micAt] = b[0];
    frame[micAt + 1] = b[1];
stream:
    for (int i = 0; i < len; i += 16) {
        memset(e, 0, 16);
        e[0] = (uint8_t) (i / 16);
        memcpy(e + 1, nonce, 8);
        att(0, key, e, e);
        for (int j = 0; j < 16 && i + j < len; j++) frame[off + i + j] ^= e[j];
    }
    if (decrypt) goto mic;
    return 1;
}

static jbyteArray tmesh_call(JNIEnv *env, jbyteArray jkey, jbyteArray jmac, jbyteArray jdata, int decrypt) {
    uint8_t key[16], mac[16], nonce[8], frame[256];
    if (!block(env, jkey, key) || !block(env, jmac, mac) || jdata == NULL) return NULL;
    jsize n = (*env)->GetArrayLength(env, jdata);
    if (n < (decrypt ? 8 : 6) || n > (jsize) sizeof frame) return NULL;
    (*env)->GetByteArrayRegion(env, jdata, 0, n, (jbyte *) frame);
    if (decrypt) {
        memcpy(nonce, mac, 3);
        memcpy(nonce + 3, frame, 5);
        if (!tmesh(key, nonce, frame, n, 7, 5, 1)) return NULL;
    } else {
        memcpy(nonce, mac, 4);
        nonce[4] = 1;
        memcpy(nonce + 5, frame, 3);
        tmesh(key, nonce, frame, n, 5, 3, 0);
    }
    return result(env, frame, n);
}

JNIEXPORT jbyteArray JNICALL Java_com_melmelio_core_crypto_TelinkNative_encrypt_1tmesh(JNIEnv *env, jclass c, jbyteArray key, jbyteArray mac, jbyteArray data) {
    return tmesh_call(env, key, mac, data, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_melmelio_core_crypto_TelinkNative_decrypt_1tmesh(JNIEnv *env, jclass c, jbyteArray key, jbyteArray mac, jbyteArray data) {
    return tmesh_call(env, key, mac, data, 1);
}
