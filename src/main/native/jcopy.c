/* JNI side of com.torrovel.naramail.jni.Copy */
#include <jni.h>
#include <stdio.h>

static int copy(const char *from, const char *to)
{
	FILE *in, *out;
	char buffer[8192];
	size_t n;
	int ok = 1;

	if ((in = fopen(from, "rb")) == NULL)
		return 0;
	if ((out = fopen(to, "wb")) == NULL) {
		fclose(in);
		return 0;
	}
	while ((n = fread(buffer, 1, sizeof(buffer), in)) > 0)
		if (fwrite(buffer, 1, n, out) != n) {
			ok = 0;
			break;
		}
	if (ferror(in))
		ok = 0;
	fclose(in);
	if (fclose(out) != 0)
		ok = 0;
	return ok;
}

JNIEXPORT jboolean JNICALL Java_com_torrovel_naramail_jni_Copy_copy(JNIEnv *env, jobject self, jstring oldFilename, jstring newFilename)
{
	const char *from, *to;
	int result;

	if (oldFilename == NULL || newFilename == NULL)
		return JNI_FALSE;
	from = (*env)->GetStringUTFChars(env, oldFilename, NULL);
	to = (*env)->GetStringUTFChars(env, newFilename, NULL);
	result = copy(from, to);
	(*env)->ReleaseStringUTFChars(env, oldFilename, from);
	(*env)->ReleaseStringUTFChars(env, newFilename, to);
	return result ? JNI_TRUE : JNI_FALSE;
}
