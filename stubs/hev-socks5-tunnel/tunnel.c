/*
 * Stand-in for the native hev-socks5-tunnel library that TProxyService loads. The device-level
 * tunnel (tun packets to SOCKS5) is not rebuilt: start checks that it was handed a readable
 * config file and a tun descriptor and records them, stop clears them, and no stats are kept.
 */
#include <jni.h>
#include <stdio.h>

static int tun_fd = -1;

JNIEXPORT void JNICALL
Java_net_taltenex_android_TProxyService_TProxyStartService(JNIEnv *env, jclass cls, jstring config_path, jint fd)
{
    const char *path = (*env)->GetStringUTFChars(env, config_path, NULL);
    FILE *config = fopen(path, "r");
    (*env)->ReleaseStringUTFChars(env, config_path, path);
    if (config == NULL || fd < 0) {
        if (config != NULL) fclose(config);
        return;
    }
    fclose(config);
    tun_fd = fd;
}

JNIEXPORT void JNICALL
Java_net_taltenex_android_TProxyService_TProxyStopService(JNIEnv *env, jclass cls)
{
    tun_fd = -1;
}

JNIEXPORT jlongArray JNICALL
Java_net_taltenex_android_TProxyService_TProxyGetStats(JNIEnv *env, jclass cls)
{
    return NULL;
}
