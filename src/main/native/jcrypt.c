/* JNI side of com.torrovel.naramail.jni.Crypt */
#include <jni.h>
#include <string.h>
#include <crypt.h>

JNIEXPORT jboolean JNICALL Java_com_torrovel_naramail_jni_Crypt_verifyPassword(JNIEnv *env, jobject self, jstring password, jstring cryptedPassword)
{
	const char *plain, *crypted;
	char *result;
	struct crypt_data data;
	int same;

	if (password == NULL || cryptedPassword == NULL)
		return JNI_FALSE;
	plain = (*env)->GetStringUTFChars(env, password, NULL);
	crypted = (*env)->GetStringUTFChars(env, cryptedPassword, NULL);
	memset(&data, 0, sizeof(data));
	result = crypt_r(plain, crypted, &data);
	same = result != NULL && result[0] != '*' && strcmp(result, crypted) == 0;
	(*env)->ReleaseStringUTFChars(env, password, plain);
	(*env)->ReleaseStringUTFChars(env, cryptedPassword, crypted);
	return same ? JNI_TRUE : JNI_FALSE;
}
