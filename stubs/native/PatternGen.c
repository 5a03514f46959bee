/*
 * Stand-in for the IR pattern library "PatternGen" (not served): the native side of
 * com.renvolor.hardware.IrDataGen, loaded by IrController through System.loadLibrary("PatternGen").
 *
 * It turns a code system name plus the key's code bytes into a signed pulse pattern in
 * microseconds (+ mark, - space), as IrController and IrPatternChecker read it.
 * Code systems encoded here:
 *   NEC style: "NEC", "uPD6121G" (pid 51), "uPD6121F" (pid 5): 38 kHz, leader 9000/4500,
 *       custom code (2 bytes; 1 byte = code + inverted), data byte, inverted data byte (or the
 *       given 4th byte), LSB first, 560 mark, 560 / 1690 space, stop mark.
 *   "TC9012F" (pids 48, 255): 38 kHz, leader 4500/4500, custom code (2 bytes, "AAAA"), data,
 *       inverted data, same bit timing as NEC.
 *   "SAA3010 RC-5" / "RC5" (pid 43): 36 kHz bi-phase, 889 us half bit, start bits, toggle bit
 *       (flips with each generated frame), 5 address bits, 6 command bits.
 * Any other code system: generation answers false, so IrController falls back to the stored
 * pulses. The code bytes are hex groups separated by spaces; a group of more than two digits is
 * read as several bytes ("ABAB CD" is AB AB CD). Bytes after the ones the code system takes are
 * kept as the state string (getStateNative), e.g. an air conditioner's state.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libPatternGen.so PatternGen.c
 */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <string.h>
#include <strings.h>
#include <stdlib.h>

#define MAX_PATTERN 512
#define MAX_BYTES 64

enum { SYS_NONE = 0, SYS_NEC, SYS_TC9012, SYS_RC5 };

static int g_pattern[MAX_PATTERN];
static int g_length = 0;
static int g_carrier = 38000;
static int g_postProcess = 1;
static int g_rc5Toggle = 0;
static char g_state[MAX_BYTES * 3 + 1] = "";

static int systemFromPid(int pid) {
	switch (pid) {
	case 5:
	case 51:
		return SYS_NEC;
	case 48:
	case 255:
		return SYS_TC9012;
	case 43:
		return SYS_RC5;
	default:
		return SYS_NONE;
	}
}

static int systemFromName(const char *name) {
	const char *p = name;
	int digits = 1;
	while (*p == ' ') p++;
	if (*p == '\0') return SYS_NONE;
	for (const char *q = p; *q; q++) {
		if (!isdigit((unsigned char) *q) && *q != ' ') { digits = 0; break; }
	}
	if (digits) return systemFromPid(atoi(p));
	if (strcasecmp(p, "NEC") == 0 || strcasecmp(p, "uPD6121G") == 0 || strcasecmp(p, "uPD6121F") == 0)
		return SYS_NEC;
	if (strcasecmp(p, "TC9012F") == 0 || strcasecmp(p, "TC9012") == 0)
		return SYS_TC9012;
	if (strcasecmp(p, "SAA3010 RC-5") == 0 || strcasecmp(p, "RC5") == 0 || strcasecmp(p, "RC-5") == 0)
		return SYS_RC5;
	return SYS_NONE;
}

static int hexValue(char c) {
	if (c >= '0' && c <= '9') return c - '0';
	if (c >= 'a' && c <= 'f') return c - 'a' + 10;
	if (c >= 'A' && c <= 'F') return c - 'A' + 10;
	return -1;
}

/* Reads space separated hex groups into bytes. Returns the byte count, or -1 on a bad digit. */
static int parseBytes(const char *code, unsigned char *out, int max) {
	int count = 0;
	const char *p = code;
	while (*p) {
		while (*p && isspace((unsigned char) *p)) p++;
		if (!*p) break;
		const char *start = p;
		while (*p && !isspace((unsigned char) *p)) p++;
		int len = (int) (p - start);
		if (len > 2 && (start[0] == '0') && (start[1] == 'x' || start[1] == 'X')) {
			start += 2;
			len -= 2;
		}
		int i = 0;
		if (len % 2 == 1) {
			int v = hexValue(start[0]);
			if (v < 0 || count >= max) return -1;
			out[count++] = (unsigned char) v;
			i = 1;
		}
		for (; i < len; i += 2) {
			int hi = hexValue(start[i]);
			int lo = hexValue(start[i + 1]);
			if (hi < 0 || lo < 0 || count >= max) return -1;
			out[count++] = (unsigned char) (hi * 16 + lo);
		}
	}
	return count;
}

/* Appends a duration; a duration of the same sign as the last entry is merged into it. */
static void put(int duration) {
	if (g_length > 0 && ((g_pattern[g_length - 1] > 0) == (duration > 0))) {
		g_pattern[g_length - 1] += duration;
	} else if (g_length < MAX_PATTERN) {
		g_pattern[g_length++] = duration;
	}
}

static void putByteLsbFirst(unsigned char value) {
	for (int bit = 0; bit < 8; bit++) {
		put(560);
		put((value >> bit) & 1 ? -1690 : -560);
	}
}

/* Pads the trailing space so that the frame lasts framePeriod, or ends it with minGap. */
static void finishFrame(int framePeriod, int minGap) {
	int total = 0;
	for (int i = 0; i < g_length; i++) total += abs(g_pattern[i]);
	int gap = minGap;
	if (g_postProcess && framePeriod - total > gap) gap = framePeriod - total;
	put(-gap);
}

static void keepState(const unsigned char *bytes, int count, int used) {
	g_state[0] = '\0';
	int pos = 0;
	for (int i = used; i < count; i++) {
		pos += snprintf(g_state + pos, sizeof(g_state) - pos, (pos == 0) ? "%02X" : " %02X", bytes[i]);
	}
}

/*
 * NEC-style frame: leader, custom code (2 bytes), data, inverted data, LSB first, stop mark.
 * With 2 bytes given, NEC sends the inverted custom byte and TC9012 repeats it.
 */
static int encodeNecStyle(int leaderMark, int repeatCustom, const unsigned char *b, int n) {
	unsigned char frame[4];
	int used;
	if (n >= 4) {
		frame[0] = b[0]; frame[1] = b[1]; frame[2] = b[2]; frame[3] = b[3];
		used = 4;
	} else if (n == 3) {
		frame[0] = b[0]; frame[1] = b[1]; frame[2] = b[2]; frame[3] = (unsigned char) ~b[2];
		used = 3;
	} else if (n == 2) {
		frame[0] = b[0]; frame[1] = repeatCustom ? b[0] : (unsigned char) ~b[0];
		frame[2] = b[1]; frame[3] = (unsigned char) ~b[1];
		used = 2;
	} else {
		return -1;
	}
	g_carrier = 38000;
	put(leaderMark);
	put(-4500);
	for (int i = 0; i < 4; i++) putByteLsbFirst(frame[i]);
	put(560);
	finishFrame(108000, 40000);
	return used;
}

static void putHalf(int level) {
	put(level ? 889 : -889);
}

static int encodeRc5(const unsigned char *b, int n) {
	int address, command;
	if (n >= 2) {
		address = b[0];
		command = b[1];
	} else {
		return -1;
	}
	if (address > 31 || command > 127) return -1;
	g_carrier = 36000;
	int bits[14];
	bits[0] = 1;
	bits[1] = (command < 64) ? 1 : 0; /* field bit: inverted 7th command bit */
	bits[2] = g_rc5Toggle;
	for (int i = 0; i < 5; i++) bits[3 + i] = (address >> (4 - i)) & 1;
	for (int i = 0; i < 6; i++) bits[8 + i] = (command >> (5 - i)) & 1;
	for (int i = 0; i < 14; i++) {
		/* a 1 is space then mark, a 0 mark then space */
		if (bits[i]) {
			if (i > 0) putHalf(0);
			putHalf(1);
		} else {
			putHalf(1);
			putHalf(0);
		}
	}
	g_rc5Toggle ^= 1;
	finishFrame(113778, 20000);
	return 2;
}

JNIEXPORT jboolean JNICALL Java_com_renvolor_hardware_IrDataGen_genPatternNative(JNIEnv *env, jobject self, jstring code, jstring option) {
	(void) self;
	g_length = 0;
	g_state[0] = '\0';
	if (code == NULL || option == NULL) return JNI_FALSE;
	const char *system = (*env)->GetStringUTFChars(env, code, NULL);
	const char *bytesText = (*env)->GetStringUTFChars(env, option, NULL);
	int sys = systemFromName(system);
	unsigned char bytes[MAX_BYTES];
	int count = parseBytes(bytesText, bytes, MAX_BYTES);
	int used = -1;
	if (sys != SYS_NONE && count > 0) {
		if (sys == SYS_NEC) used = encodeNecStyle(9000, 0, bytes, count);
		else if (sys == SYS_TC9012) used = encodeNecStyle(4500, 1, bytes, count);
		else if (sys == SYS_RC5) used = encodeRc5(bytes, count);
	}
	if (used >= 0) {
		keepState(bytes, count, used);
	} else {
		g_length = 0;
	}
	(*env)->ReleaseStringUTFChars(env, code, system);
	(*env)->ReleaseStringUTFChars(env, option, bytesText);
	return used >= 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_renvolor_hardware_IrDataGen_setPostProcessNative(JNIEnv *env, jobject self, jboolean exceptFirst) {
	(void) env; (void) self;
	g_postProcess = exceptFirst ? 1 : 0;
}

JNIEXPORT jintArray JNICALL Java_com_renvolor_hardware_IrDataGen_patternsNative(JNIEnv *env, jobject self) {
	(void) self;
	jintArray result = (*env)->NewIntArray(env, g_length);
	if (result != NULL && g_length > 0) {
		(*env)->SetIntArrayRegion(env, result, 0, g_length, (const jint *) g_pattern);
	}
	return result;
}

JNIEXPORT jint JNICALL Java_com_renvolor_hardware_IrDataGen_carrierFrequencyNative(JNIEnv *env, jobject self) {
	(void) env; (void) self;
	return g_carrier;
}

JNIEXPORT jstring JNICALL Java_com_renvolor_hardware_IrDataGen_getStateNative(JNIEnv *env, jobject self) {
	(void) self;
	return (*env)->NewStringUTF(env, g_state);
}

JNIEXPORT jboolean JNICALL Java_com_renvolor_hardware_IrDataGen_isEncodingTypeSupportedNative(JNIEnv *env, jobject self, jint encodingType) {
	(void) env; (void) self;
	return systemFromPid(encodingType) != SYS_NONE ? JNI_TRUE : JNI_FALSE;
}
