/*
 * Stand-in for an audio device's driver: the native routines of ej.audio.AudioTrackNatives and
 * ej.audio.AudioRecordNatives, for a machine with no sound device. Its speaker is the file named
 * by the system property audio.speaker, to which a track appends what it plays; its microphone is
 * the file named by audio.microphone, which a record reads from its start, then silence past its
 * end. PCM is played and recorded at its real rate, reckoned from the clock.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

/* The error codes of ej.audio.AudioException. */
#define UNAVAILABLE_DEVICE (-1)
#define UNSUPPORTED_FORMAT (-2)
#define OUT_OF_MEMORY (-3)
#define UNSPECIFIED_OPEN_ERROR (-4)

/* How many tracks and records may be open at once. */
#define MAX_HANDLES 16

typedef struct {
	volatile int used;
	FILE *file;
	/* Bytes played or recorded a second; 0 for data that is not paced (MP3). */
	double rate;
	/* Bytes of a sample and of a frame (a sample of each channel). */
	jint sample_bytes;
	jint frame_bytes;
	jint buffer_size;
	/* Whether the data is signed 16-bit PCM, which the volume scales, and in which byte order. */
	int scaled;
	int big_endian;
	float volume;
	/* Bytes written to a track or read from a record since open. */
	jlong count;
	/* When the record was opened; when the track will have played all that was written. */
	jlong start;
	jlong played_at;
} handle_t;

static handle_t handles[MAX_HANDLES];

static jlong now_ns(void) {
	struct timespec now;
	clock_gettime(CLOCK_MONOTONIC, &now);
	return (jlong) now.tv_sec * 1000000000LL + now.tv_nsec;
}

/* Sleeps at most 1 ms and never past the deadline; returns 0 once the deadline has passed. */
static int wait_until(jlong deadline) {
	jlong left = deadline - now_ns();
	if (left <= 0) {
		return 0;
	}
	struct timespec pause = {0, left < 1000000 ? left : 1000000};
	nanosleep(&pause, NULL);
	return 1;
}

/* Bytes written to the track and not played yet. */
static jint pending(handle_t *h) {
	jlong left = h->played_at - now_ns();
	return left > 0 ? (jint) (left * h->rate / 1e9 + 0.999999) : 0;
}

static jint fail(JNIEnv *env, jint code, const char *message) {
	jclass type = (*env)->FindClass(env, "ej/sni/NativeIOException");
	jmethodID init = (*env)->GetMethodID(env, type, "<init>", "(ILjava/lang/String;)V");
	(*env)->Throw(env, (*env)->NewObject(env, type, init, code, (*env)->NewStringUTF(env, message)));
	return -1;
}

static jint open_handle(JNIEnv *env, int track, jbyteArray encoding, jintArray parameters, jint buffer_size) {
	const char *property = track ? "audio.speaker" : "audio.microphone";
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring path = (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, property));
	if (path == NULL) {
		return fail(env, UNAVAILABLE_DEVICE, track ? "audio.speaker is not set" : "audio.microphone is not set");
	}

	char name[8] = {0};
	jsize length = (*env)->GetArrayLength(env, encoding);
	(*env)->GetByteArrayRegion(env, encoding, 0, length < 7 ? length : 7, (jbyte *) name);
	jint p[5];
	handle_t format = {0};
	format.buffer_size = buffer_size;
	format.volume = 1.0f;
	if (strcmp(name, "PCM") == 0 && (*env)->GetArrayLength(env, parameters) == 5) {
		(*env)->GetIntArrayRegion(env, parameters, 0, 5, p);
		if (p[0] <= 0 || p[1] <= 0 || p[2] <= 0 || p[2] % 8 != 0) {
			return fail(env, UNSUPPORTED_FORMAT, "unsupported PCM parameters");
		}
		format.sample_bytes = p[2] / 8;
		format.frame_bytes = format.sample_bytes * p[1];
		format.rate = (double) p[0] * format.frame_bytes;
		format.scaled = p[2] == 16 && p[4] == 1;
		format.big_endian = p[3] == 1;
	} else if (track && strcmp(name, "MP3") == 0) {
		format.sample_bytes = 1;
		format.frame_bytes = 1;
	} else {
		return fail(env, UNSUPPORTED_FORMAT, "unsupported encoding");
	}

	for (int i = 0; i < MAX_HANDLES; i++) {
		if (__sync_bool_compare_and_swap(&handles[i].used, 0, 1)) {
			const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
			format.file = fopen(chars, track ? "ab" : "rb");
			(*env)->ReleaseStringUTFChars(env, path, chars);
			if (format.file == NULL) {
				handles[i].used = 0;
				return fail(env, UNSPECIFIED_OPEN_ERROR, "the file can't be opened");
			}
			format.start = format.played_at = now_ns();
			format.used = 1;
			handles[i] = format;
			return i;
		}
	}
	return fail(env, OUT_OF_MEMORY, "no more handles");
}

static void close_handle(jint handle) {
	if (handle >= 0 && handle < MAX_HANDLES && handles[handle].used) {
		fclose(handles[handle].file);
		handles[handle].used = 0;
	}
}

JNIEXPORT jint JNICALL Java_ej_audio_AudioTrackNatives_open(JNIEnv *env, jclass type, jbyteArray encoding, jintArray parameters, jint buffer_size) {
	return open_handle(env, 1, encoding, parameters, buffer_size);
}

JNIEXPORT void JNICALL Java_ej_audio_AudioTrackNatives_close(JNIEnv *env, jclass type, jint handle) {
	close_handle(handle);
}

JNIEXPORT void JNICALL Java_ej_audio_AudioTrackNatives_setVolume(JNIEnv *env, jclass type, jint handle, jfloat volume) {
	handles[handle].volume = volume;
}

JNIEXPORT jint JNICALL Java_ej_audio_AudioTrackNatives_writeBuffer(JNIEnv *env, jclass type, jint handle, jbyteArray buffer, jint offset, jint length, jint timeout) {
	handle_t *h = &handles[handle];
	jlong deadline = now_ns() + timeout * 1000000LL;
	do {
		jint n = h->rate > 0 ? h->buffer_size - pending(h) : length;
		if (n >= length) {
			n = length;
		} else if (h->buffer_size >= h->sample_bytes) {
			/* Takes whole samples when the room cuts the data short, so the volume scales each. */
			n -= n % h->sample_bytes;
		}
		if (n > 0) {
			jbyte chunk[4096];
			for (jint done = 0, size; done < n; done += size) {
				size = n - done < (jint) sizeof chunk ? n - done : (jint) sizeof chunk;
				(*env)->GetByteArrayRegion(env, buffer, offset + done, size, chunk);
				if (h->scaled) {
					/* Starts at the first whole sample: the count since open tells the byte's place. */
					int high = h->big_endian ? 0 : 1;
					for (jint i = (h->count + done) & 1; i + 1 < size; i += 2) {
						jint sample = (jint) ((chunk[i + high] * 256 | (chunk[i + 1 - high] & 0xff)) * h->volume);
						chunk[i + high] = (jbyte) (sample >> 8);
						chunk[i + 1 - high] = (jbyte) sample;
					}
				}
				if (fwrite(chunk, 1, size, h->file) != (size_t) size) {
					return -1;
				}
			}
			fflush(h->file);
			if (h->rate > 0) {
				jlong now = now_ns();
				h->played_at = (h->played_at > now ? h->played_at : now) + (jlong) (n * 1e9 / h->rate);
			}
			h->count += n;
			return n;
		}
	} while (wait_until(deadline));
	return 0;
}

JNIEXPORT jboolean JNICALL Java_ej_audio_AudioTrackNatives_waitForBufferFlushed(JNIEnv *env, jclass type, jint handle, jint timeout) {
	jlong deadline = now_ns() + timeout * 1000000LL;
	while (pending(&handles[handle]) > 0) {
		if (!wait_until(deadline)) {
			return JNI_FALSE;
		}
	}
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_ej_audio_AudioRecordNatives_open(JNIEnv *env, jclass type, jbyteArray encoding, jintArray parameters, jint buffer_size) {
	return open_handle(env, 0, encoding, parameters, buffer_size);
}

JNIEXPORT void JNICALL Java_ej_audio_AudioRecordNatives_close(JNIEnv *env, jclass type, jint handle) {
	close_handle(handle);
}

JNIEXPORT jint JNICALL Java_ej_audio_AudioRecordNatives_readBuffer(JNIEnv *env, jclass type, jint handle, jbyteArray buffer, jint offset, jint length, jint timeout) {
	handle_t *h = &handles[handle];
	jlong deadline = now_ns() + timeout * 1000000LL;
	do {
		/* The whole frames that the microphone has produced since open, less those read. */
		jlong produced = (jlong) ((now_ns() - h->start) * h->rate / 1e9);
		jlong n = produced - produced % h->frame_bytes - h->count;
		if (n > 0) {
			n = n < length ? n : length;
			jbyte chunk[4096];
			for (jint done = 0, size; done < n; done += size) {
				size = n - done < (jint) sizeof chunk ? (jint) n - done : (jint) sizeof chunk;
				size_t got = fread(chunk, 1, size, h->file);
				memset(chunk + got, 0, size - got);
				(*env)->SetByteArrayRegion(env, buffer, offset + done, size, chunk);
			}
			h->count += n;
			return (jint) n;
		}
	} while (wait_until(deadline));
	return 0;
}
