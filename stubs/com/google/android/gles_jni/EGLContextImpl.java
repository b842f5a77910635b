package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the platform's class that EGL10.EGL_NO_CONTEXT is made of: the same handle, without
 * the native GL binding that the host cannot load.
 */
public class EGLContextImpl extends EGLContext {
	
	long mEGLContext;
	
	public EGLContextImpl( long ctx ) {
		mEGLContext = ctx;
	}
	
	@Override
	public GL getGL() {
		return null;
	}
}
