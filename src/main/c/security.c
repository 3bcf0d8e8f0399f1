/*
 * libsecurity: the app's own native encoder for
 * jp.co.brisarex.android.libs.CryptUtils.stringFromJNI.
 *
 * One way only: returns the lowercase hex SHA-256 digest of the
 * string's UTF-8 bytes (via libcrypto). A null input returns null.
 */
#include <jni.h>
#include <openssl/evp.h>

JNIEXPORT jstring JNICALL
Java_jp_co_brisarex_android_libs_CryptUtils_stringFromJNI(JNIEnv *env, jclass cls, jstring str)
{
    static const char hexdigits[] = "0123456789abcdef";
    unsigned char md[EVP_MAX_MD_SIZE];
    unsigned int mdlen = 0, i;
    char hex[2 * EVP_MAX_MD_SIZE + 1];
    jclass strcls;
    jmethodID getBytes;
    jstring charset;
    jbyteArray bytes;
    jsize len;
    jbyte *buf;
    int ok;

    (void) cls;
    if (str == NULL)
        return NULL;

    /* Real UTF-8 bytes (GetStringUTFChars would give modified UTF-8). */
    strcls = (*env)->GetObjectClass(env, str);
    getBytes = (*env)->GetMethodID(env, strcls, "getBytes", "(Ljava/lang/String;)[B");
    if (getBytes == NULL)
        return NULL;
    charset = (*env)->NewStringUTF(env, "UTF-8");
    if (charset == NULL)
        return NULL;
    bytes = (jbyteArray) (*env)->CallObjectMethod(env, str, getBytes, charset);
    (*env)->DeleteLocalRef(env, charset);
    (*env)->DeleteLocalRef(env, strcls);
    if (bytes == NULL || (*env)->ExceptionCheck(env))
        return NULL;

    len = (*env)->GetArrayLength(env, bytes);
    buf = (*env)->GetByteArrayElements(env, bytes, NULL);
    if (buf == NULL)
        return NULL;
    ok = EVP_Digest(buf, (size_t) len, md, &mdlen, EVP_sha256(), NULL);
    (*env)->ReleaseByteArrayElements(env, bytes, buf, JNI_ABORT);
    (*env)->DeleteLocalRef(env, bytes);
    if (!ok)
        return NULL;

    for (i = 0; i < mdlen; i++) {
        hex[2 * i] = hexdigits[md[i] >> 4];
        hex[2 * i + 1] = hexdigits[md[i] & 0x0f];
    }
    hex[2 * mdlen] = '\0';
    return (*env)->NewStringUTF(env, hex);
}
