/*
 * Stand-in for the native video library "mxvideo" (capture, encoding and rendering of a meeting's
 * video), which can't be had here: video capture and rendering are a device and a renderer.
 * It keeps the state that the Java side reads back (joined, my video started or paused, the
 * camera id, the rotation, the rosters that joined) and hands back valid handles; it sends and
 * draws nothing.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define MAX_PROVIDERS 16
#define MAX_ROSTERS 256
#define MAX_RENDERS 64

typedef struct {
    int used, joined, video_started, video_paused, camera_id, rotation, window_mode, bottom_margin;
} provider_t;

typedef struct {
    int used, presenter, host;
    char *id, *name;
} roster_t;

static provider_t providers[MAX_PROVIDERS];
static roster_t rosters[MAX_ROSTERS];
static int renders[MAX_RENDERS];

static provider_t *provider(jint h) {
    return (h > 0 && h <= MAX_PROVIDERS && providers[h - 1].used) ? &providers[h - 1] : NULL;
}

static roster_t *roster(jint h) {
    return (h > 0 && h <= MAX_ROSTERS && rosters[h - 1].used) ? &rosters[h - 1] : NULL;
}

static char *string_field(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");
    jstring s = f ? (jstring) (*env)->GetObjectField(env, obj, f) : NULL;
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

static int bool_field(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetFieldID(env, cls, name, "Z");
    return f ? (*env)->GetBooleanField(env, obj, f) : 0;
}

static roster_t *find_roster(const char *id) {
    for (int i = 0; id && i < MAX_ROSTERS; i++)
        if (rosters[i].used && rosters[i].id && strcmp(rosters[i].id, id) == 0) return &rosters[i];
    return NULL;
}

static void fill_roster(JNIEnv *env, roster_t *r, jobject obj) {
    free(r->name);
    r->name = string_field(env, obj, "name");
    r->presenter = bool_field(env, obj, "isPresenter");
    r->host = bool_field(env, obj, "isHost");
}

/* com.belrazo.mxvideo.MXAVProvider */

JNIEXPORT jint JNICALL Java_com_belrazo_mxvideo_MXAVProvider_CreateNativeAVProvider(
        JNIEnv *env, jobject self, jobject ctx, jstring pkg, jobject container, jstring util) {
    for (int i = 0; i < MAX_PROVIDERS; i++) {
        if (!providers[i].used) {
            memset(&providers[i], 0, sizeof(provider_t));
            providers[i].used = 1;
            return i + 1;
        }
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_belrazo_mxvideo_MXAVProvider_DestroyNativeAVProvider(
        JNIEnv *env, jobject self, jint h) {
    provider_t *p = provider(h);
    if (p) p->used = 0;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NJoinVideo(
        JNIEnv *env, jobject self, jint h, jobject conf, jobject proxy, jobject container) {
    provider_t *p = provider(h);
    if (!p) return JNI_FALSE;
    p->joined = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NLeaveVideo(
        JNIEnv *env, jobject self, jint h) {
    provider_t *p = provider(h);
    if (!p) return JNI_FALSE;
    p->joined = p->video_started = p->video_paused = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NStartMyVideo(
        JNIEnv *env, jobject self, jint h, jint camera) {
    provider_t *p = provider(h);
    if (!p) return JNI_FALSE;
    p->video_started = 1;
    p->video_paused = 0;
    p->camera_id = camera;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NStopMyVideo(
        JNIEnv *env, jobject self, jint h) {
    provider_t *p = provider(h);
    if (!p) return JNI_FALSE;
    p->video_started = p->video_paused = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NPauseMyVideo(
        JNIEnv *env, jobject self, jint h) {
    provider_t *p = provider(h);
    if (!p) return JNI_FALSE;
    p->video_paused = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NResumeMyVideo(
        JNIEnv *env, jobject self, jint h) {
    provider_t *p = provider(h);
    if (!p) return JNI_FALSE;
    p->video_paused = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NToogleCamera(
        JNIEnv *env, jobject self, jint h) {
    provider_t *p = provider(h);
    if (!p) return JNI_FALSE;
    p->camera_id = !p->camera_id;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NIsMyVideoStarted(
        JNIEnv *env, jobject self, jint h) {
    provider_t *p = provider(h);
    return p && p->video_started ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NAppRosterJoined(
        JNIEnv *env, jobject self, jint h, jobject r) {
    if (!provider(h) || !r) return JNI_FALSE;
    char *id = string_field(env, r, "rosterId");
    roster_t *found = find_roster(id);
    for (int i = 0; !found && i < MAX_ROSTERS; i++) {
        if (!rosters[i].used) {
            found = &rosters[i];
            memset(found, 0, sizeof(roster_t));
            found->used = 1;
            found->id = id;
            id = NULL;
        }
    }
    free(id);
    if (!found) return JNI_FALSE;
    fill_roster(env, found, r);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NAppRosterUpdated(
        JNIEnv *env, jobject self, jint h, jobject r) {
    if (!provider(h) || !r) return JNI_FALSE;
    char *id = string_field(env, r, "rosterId");
    roster_t *found = find_roster(id);
    free(id);
    if (!found) return JNI_FALSE;
    fill_roster(env, found, r);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NAppRosterLeft(
        JNIEnv *env, jobject self, jint h, jobject r) {
    if (!provider(h) || !r) return JNI_FALSE;
    char *id = string_field(env, r, "rosterId");
    roster_t *found = find_roster(id);
    free(id);
    if (!found) return JNI_FALSE;
    free(found->id);
    free(found->name);
    memset(found, 0, sizeof(roster_t));
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NUpdateContainer(
        JNIEnv *env, jobject self, jint h, jobject container) {
    return provider(h) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NPreviewCatpure(
        JNIEnv *env, jobject self, jint h, jlong preview) {
    return provider(h) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NGetGetCurrentCameraId(
        JNIEnv *env, jobject self, jint h) {
    provider_t *p = provider(h);
    return p ? p->camera_id : 0;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NSetCurrentCameraId(
        JNIEnv *env, jobject self, jint h, jint type) {
    provider_t *p = provider(h);
    if (!p) return JNI_FALSE;
    p->camera_id = type;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NSetDeviceRotation(
        JNIEnv *env, jobject self, jint h, jint degrees) {
    provider_t *p = provider(h);
    if (p) p->rotation = degrees;
}

JNIEXPORT void JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NOnUIContainerChanged(
        JNIEnv *env, jobject self, jint h, jint margin) {
    provider_t *p = provider(h);
    if (p) p->bottom_margin = margin;
}

JNIEXPORT void JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NSetVideoWindowMode(
        JNIEnv *env, jobject self, jint h, jint mode) {
    provider_t *p = provider(h);
    if (p) p->window_mode = mode;
}

/* com.belrazo.mxvideo.main.MXMainScreenView */

JNIEXPORT jint JNICALL Java_com_belrazo_mxvideo_main_MXMainScreenView_CreateVideoRender(
        JNIEnv *env, jobject self, jint h, jobject container) {
    for (int i = 0; i < MAX_RENDERS; i++) {
        if (!renders[i]) {
            renders[i] = 1;
            return i + 1;
        }
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_belrazo_mxvideo_main_MXMainScreenView_DestroyVideoRender(
        JNIEnv *env, jobject self, jint h, jint render) {
    if (render > 0 && render <= MAX_RENDERS) renders[render - 1] = 0;
}

JNIEXPORT void JNICALL Java_com_belrazo_mxvideo_main_MXMainScreenView_RequestSourceVideo(
        JNIEnv *env, jobject self, jint h, jstring id, jint quality, jint render) {
}

JNIEXPORT void JNICALL Java_com_belrazo_mxvideo_main_MXMainScreenView_UnrequestSourceVideo(
        JNIEnv *env, jobject self, jint h, jstring id, jint render) {
}

/* No video arrives here, so no roster is ever the active speaker. */
JNIEXPORT jobject JNICALL Java_com_belrazo_mxvideo_main_MXMainScreenView_GetActiveRoster(
        JNIEnv *env, jobject self, jint h) {
    return NULL;
}

JNIEXPORT void JNICALL Java_com_belrazo_mxvideo_main_MXMainScreenView_SetVideoWindowModel(
        JNIEnv *env, jobject self, jint h) {
}

/* com.belrazo.mxvideo.MXVideoRoster: handles are the rosters that joined through the provider */

JNIEXPORT jstring JNICALL Java_com_belrazo_mxvideo_MXVideoRoster_NGetRosterId(
        JNIEnv *env, jobject self, jint h) {
    roster_t *r = roster(h);
    return r && r->id ? (*env)->NewStringUTF(env, r->id) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_belrazo_mxvideo_MXVideoRoster_NGetName(
        JNIEnv *env, jobject self, jint h) {
    roster_t *r = roster(h);
    return r && r->name ? (*env)->NewStringUTF(env, r->name) : NULL;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXVideoRoster_NIsVideoStarted(
        JNIEnv *env, jobject self, jint h) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXVideoRoster_NIsMyRoster(
        JNIEnv *env, jobject self, jint h) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXVideoRoster_NIsPresenter(
        JNIEnv *env, jobject self, jint h) {
    roster_t *r = roster(h);
    return r && r->presenter ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXVideoRoster_NIsHost(
        JNIEnv *env, jobject self, jint h) {
    roster_t *r = roster(h);
    return r && r->host ? JNI_TRUE : JNI_FALSE;
}

/* com.belrazo.mxvideo.capture.MXVideoRawCapDevice: frames are taken and dropped */

JNIEXPORT void JNICALL Java_com_belrazo_mxvideo_capture_MXVideoRawCapDevice_SetScreenOrientation(
        JNIEnv *env, jobject self, jint h, jint orientation) {
}

JNIEXPORT void JNICALL Java_com_belrazo_mxvideo_capture_MXVideoRawCapDevice_SetActualCaptureFormat(
        JNIEnv *env, jobject self, jint h, jint width, jint height, jint type) {
}

JNIEXPORT void JNICALL Java_com_belrazo_mxvideo_capture_MXVideoRawCapDevice_UpdateCaptureData(
        JNIEnv *env, jobject self, jint h, jbyteArray frame, jint width, jint height, jint type) {
}

/* com.belrazo.mxvideo.MXJniUtils: the library posts no messages of its own */

JNIEXPORT void JNICALL Java_com_belrazo_mxvideo_MXJniUtils_onPostMessageAtUiThread(
        JNIEnv *env, jobject self, jlong obj, jlong w, jlong l1, jlong l2) {
}
