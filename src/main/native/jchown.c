/* JNI side of com.torrovel.naramail.jni.Chown */
#include <jni.h>
#include <unistd.h>

JNIEXPORT jboolean JNICALL Java_com_torrovel_naramail_jni_Chown_chown(JNIEnv *env, jobject self, jstring path, jint uid, jint gid)
{
	const char *name;
	int result;

	if (path == NULL)
		return JNI_FALSE;
	name = (*env)->GetStringUTFChars(env, path, NULL);
	result = chown(name, (uid_t) uid, (gid_t) gid);
	(*env)->ReleaseStringUTFChars(env, path, name);
	return result == 0 ? JNI_TRUE : JNI_FALSE;
}
