/*
 * Stand-in for the host's two natives of the JDBC connector. Each only forwards to the Java side
 * of the host stand-in, com.welrero.lassopro.LassoHost.
 */
#include <jni.h>

static jclass host(JNIEnv *env)
{
	return (*env)->FindClass(env, "com/welrero/lassopro/LassoHost");
}

JNIEXPORT jobjectArray JNICALL Java_com_welrero_jdbc_JDBCLoader_StoreManExecute(JNIEnv *env, jclass cls, jstring sql)
{
	jclass h = host(env);
	jmethodID m = (h == NULL) ? NULL : (*env)->GetStaticMethodID(env, h, "storeManExecute", "(Ljava/lang/String;)[[Ljava/lang/String;");
	if (m == NULL)
		return NULL;
	return (jobjectArray) (*env)->CallStaticObjectMethod(env, h, m, sql);
}

JNIEXPORT void JNICALL Java_com_welrero_jdbc_JDBCDataSource_registerJDBCModule(JNIEnv *env, jobject self, jstring name, jstring callback, jint type)
{
	jclass h = host(env);
	jmethodID m = (h == NULL) ? NULL : (*env)->GetStaticMethodID(env, h, "registerModule", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;I)V");
	if (m != NULL)
		(*env)->CallStaticVoidMethod(env, h, m, self, name, callback, type);
}
