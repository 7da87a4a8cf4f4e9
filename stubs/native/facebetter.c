/*
 * Stand-in for the native facebetter beauty library and its licence server (hosts not rebuilt here):
 * only the native that runs before the licence is refused. Engine creation always refuses the
 * licence and returns the 0 handle, so BeautyEffectEngine behaves as a released engine and no
 * other native is reached. Built by app/pom.xml with the machine's C compiler.
 */
#include <jni.h>

JNIEXPORT jlong JNICALL Java_net_evnenex_facebetter_BeautyEffectEngine_nativeCreateWithConfig(
        JNIEnv *env, jobject engine, jstring appId, jstring appKey, jstring licenseToken, jstring packageName) {
    (void) env; (void) engine; (void) appId; (void) appKey; (void) licenseToken; (void) packageName;
    return 0;
}
