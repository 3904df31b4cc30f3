/*
 * Stand-in for the native library Evdator_jni of the product, which does not exist here.
 * It gives the two native methods that evdator.EvdatorApp declares; both are no-ops.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_evdator_EvdatorApp_setNativeInstallDir (JNIEnv *env, jclass cls, jstring dir)
	{
	}

JNIEXPORT void JNICALL Java_evdator_EvdatorApp_addNativeResourceDir (JNIEnv *env, jclass cls, jstring path)
	{
	}
